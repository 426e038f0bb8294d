/*
 * Drives the account section's Compose UI through a full device sign-in against the fixture's
 * server. The access and flow owners are wired as in the session tests. The section is composed
 * with the flow's state holder and with the access state collected from the access owner. The test
 * clicks the Telegram button, waits for the code and its countdown, then waits for the signed-in
 * profile and its logout button.
 */
package com.welmevex.tv.account

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welmevex.tv.ui.theme.Kin4ikTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountSectionTest {
    private val compose = createComposeRule()
    private lateinit var fixture: AccountStandInFixture
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The fixture is built in the outer rule so that the activity registration below happens
     * before the compose rule launches its host activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // With a 125-second code lifetime the countdown starts at 2:05, so the "2:0" substring
            // matches only while at most five seconds have passed; a one-second poll interval
            // makes authorization arrive quickly.
            fixture = AccountStandInFixture().apply { server.pollIntervalSeconds = 1; server.loginLifetimeSeconds = 125 }
            val context = fixture.context
            // With a plain Application, the compose rule's ComponentActivity has to be registered
            // with the shadow package manager before it can start.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @After
    fun tearDown() {
        scope.cancel()
        fixture.server.stop()
    }

    @Test
    fun signInShowsTheCodeAndCountdownThenTheProfile() {
        val repository = fixture.repository()
        val access = AccountAccessOwner(repository, scope)
        val flow = AccountFlowOwner(repository, scope, onLoginVerified = { access.loginVerified() })
        flow.setSettingsVisible(true)
        flow.setActivityStarted(true)
        compose.setContent {
            val accessState by access.state.collectAsState()
            Kin4ikTheme {
                AccountSection(repository, fixture.server.origin, { _, _ -> }, false, FocusRequester(),
                    accountStateHolder = flow.stateHolder, accessState = accessState)
            }
        }
        compose.onNodeWithText("Войти через Telegram").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Сверьте код: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Код действует ещё 2:0", substring = true).assertExists()

        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Зритель")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Выйти").assertExists()
    }
}
