/*
 * Checks that the themed error state shows its title and calls onRetry once per click on its
 * Повторить button.
 */
package com.welmevex.tv.ui.common

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.withComposeActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KinErrorStateTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeActivity(compose)

    @Test
    fun themedErrorStateShowsMessageAndRetries() {
        // Counts onRetry calls, so the assertion shows that one click gives exactly one retry and
        // that composition adds no calls.
        var retries = 0
        compose.setContent {
            Kin4ikTheme { KinErrorState(title = "Нет связи", onRetry = { retries++ }) }
        }
        compose.onNodeWithText("Нет связи").assertExists()
        compose.onNodeWithText("Повторить").performClick()
        assertEquals(1, retries)
    }
}
