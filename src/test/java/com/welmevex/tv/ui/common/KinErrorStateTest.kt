package com.welmevex.tv.ui.common

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welmevex.tv.ui.theme.Kin4ikTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KinErrorStateTest {
    private val compose = createComposeRule()

    // createComposeRule hosts the content in a ComponentActivity, which the app manifest doesn't declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun themedErrorStateShowsMessageAndRetries() {
        var retries = 0
        compose.setContent {
            Kin4ikTheme { KinErrorState(title = "Нет связи", onRetry = { retries++ }) }
        }
        compose.onNodeWithText("Нет связи").assertExists()
        compose.onNodeWithText("Повторить").performClick()
        assertEquals(1, retries)
    }
}
