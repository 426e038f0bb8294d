/*
 * Exercises the account layer without UI against the fixture's server. It covers device login from
 * challenge to stored session and relaunch, denied, expired and cancelled codes, and a single
 * shared token refresh for concurrent requests. It also covers device revocation, logout when the
 * server fails, and the confirmation needed to change the server while signed in. Tests read the
 * fixture's storage to see what survives, and tearDown cancels the shared scope before stopping
 * the server.
 */
package com.welmevex.tv.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountSessionTest {
    private val fixture = AccountStandInFixture().apply { server.pollIntervalSeconds = 1 }
    /**
     * SupervisorJob keeps one failed owner job from cancelling the other jobs started in the same
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
        fixture.server.stop()
    }

    /** Wires the owners as AppRoot does and shows Settings, so the login polls. */
    private fun signInFlow(repository: AccountRepository): Pair<AccountAccessOwner, AccountStateHolder> {
        val access = AccountAccessOwner(repository, scope)
        val flow = AccountFlowOwner(repository, scope, onLoginVerified = { access.loginVerified() })
        flow.setSettingsVisible(true)
        flow.setActivityStarted(true)
        // checkNotNull fails the test at once if the flow owner exposes no holder after Settings
        // is shown and the activity is started.
        return access to checkNotNull(flow.stateHolder)
    }

    @Test
    fun deviceLoginReachesSignedInAndTheSessionIsRestoredAtLaunch() = runBlocking<Unit> {
        val (access, holder) = signInFlow(fixture.repository())
        holder.start("Living room TV")
        val challenge = holder.state.await { it.challenge != null }.challenge!!
        assertTrue(isSafeAccountTelegramUri(challenge.verificationUri))
        assertTrue(challenge.userCode.isNotBlank())

        val signedIn = holder.state.await { it.profile != null }
        assertEquals("Зритель", signedIn.profile!!.displayName)
        assertEquals(listOf("Living room TV"), signedIn.devices.map { it.name })
        assertEquals(AccountAccessState.SIGNED_IN, access.state.value)
        // The session is stored together with the endpoint that issued it, here the fixture
        // server's origin.
        assertEquals(fixture.server.origin, fixture.storage.sessionEndpoint())

        // The next launch finds the saved session; while the server is down it waits for a retry.
        fixture.server.unavailable = true
        val relaunched = AccountAccessOwner(fixture.repository(), scope)
        // A newly built access owner reports CHECKING before checkSavedSession is called.
        assertEquals(AccountAccessState.CHECKING, relaunched.state.value)
        relaunched.checkSavedSession()
        relaunched.state.await { it == AccountAccessState.TEMPORARILY_UNAVAILABLE }
        fixture.server.unavailable = false
        relaunched.state.askUntil({ relaunched.retry() }) { it == AccountAccessState.SIGNED_IN }
    }

    @Test
    fun deniedAndExpiredCodesEndTheAttemptWithoutSession() = runBlocking<Unit> {
        // A thousand polls before authorization keeps every code in this test pending, so only the
        // deny, the expiry and the cancel end the attempts.
        fixture.server.pollsBeforeAuthorized = 1_000
        val (access, holder) = signInFlow(fixture.repository())
        holder.start("TV")
        fixture.server.denyLogin(holder.state.await { it.challenge != null }.challenge!!.userCode)
        assertEquals("Вход отклонён.", holder.state.await { it.challenge == null && it.message != null }.message)

        holder.start("TV")
        holder.state.await { it.challenge != null }
        // Moving the server's clock an hour ahead makes the next poll find the code expired
        // without waiting out its real lifetime.
        val later = System.currentTimeMillis() / 1000 + 3_600
        fixture.server.nowSeconds = { later }
        val expired = holder.state.await { it.challenge == null && it.message != null }
        assertEquals("Запрос завершён. Создайте новый QR.", expired.message)

        holder.start("TV")
        holder.state.await { it.challenge != null }
        holder.cancel()
        holder.state.await { it.challenge == null }
        // The screen clears at once; the server hears of the cancel afterwards.
        withTimeout(5_000) { while ("POST /v1/device-login/cancel" !in fixture.server.requests) delay(20) }
        assertNull(fixture.storage.read())
        // None of the three attempts stored a session, so the access owner stays SIGNED_OUT.
        assertEquals(AccountAccessState.SIGNED_OUT, access.state.value)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceThenTheRequestsAreRetried() = runBlocking<Unit> {
        val issued = fixture.signIn()
        val repository = fixture.repository()
        fixture.server.expireAccessTokens()

        // Both requests run in parallel on Dispatchers.IO with the same expired access token, so
        // their rejections can arrive at about the same time.
        val results = listOf(
            async(Dispatchers.IO) { repository.loadAccount().id },
            async(Dispatchers.IO) { repository.devices().size.toString() },
        ).awaitAll()

        // The device count is "1" because only this one session was issued.
        assertEquals(listOf("user-1", "1"), results)
        // Exactly one refresh call means the concurrent failures shared a single refresh, and the
        // stored access token must have changed from the one issued.
        assertEquals(1, fixture.server.requests.count { it == "POST /v1/auth/refresh" })
        assertNotEquals(issued.accessToken, fixture.storage.read()!!.accessToken)
    }

    @Test
    fun disconnectingAnotherDeviceKeepsTheSessionAndThisDeviceEndsIt() = runBlocking<Unit> {
        val own = fixture.signIn()
        val other = fixture.server.issueSession("Phone")
        var invalidated = false
        val holder = AccountStateHolder(fixture.repository(), scope, onSessionInvalidated = { invalidated = true })
        // As after a verified sign-in: the seeded profile stays, only the devices are fetched.
        holder.seedVerifiedProfile(AccountProfile("user-1", "Зритель"))
        holder.resume()
        val loaded = holder.state.await { it.devices.isNotEmpty() }
        // Two devices (this one and the phone) are listed and loading has finished, while the
        // profile stays the seeded one.
        assertEquals(2 to false, loaded.devices.size to loaded.isLoading)
        assertEquals("Зритель", loaded.profile?.displayName)

        holder.revoke(other.deviceId)
        assertEquals(listOf(own.deviceId), holder.state.await { it.devices.size == 1 }.devices.map { it.id })
        // Revoking this device's own id ends the session: the invalidation callback runs and
        // storage is cleared.
        holder.revoke(own.deviceId)
        holder.state.await { it.profile == null && !it.isLoading }
        assertTrue(invalidated)
        assertNull(fixture.storage.read())
    }

    @Test
    fun logoutClearsTheLocalSessionWhenTheServerFails() = runBlocking<Unit> {
        fixture.signIn()
        val repository = fixture.repository()
        fixture.server.unavailable = true

        // The failed server call still surfaces as AccountApiException, yet the local tokens and
        // the stored endpoint are cleared anyway.
        assertTrue(runCatching { repository.logout() }.exceptionOrNull() is AccountApiException)
        assertFalse(repository.hasSession())
        assertNull(fixture.storage.read())
        assertNull(fixture.storage.sessionEndpoint())
    }

    @Test
    fun changingTheServerWithASessionNeedsConfirmationAndResetsTheSession() {
        val settings = AccountEndpointSettings(fixture.context, "https://192.0.2.1")
        settings.save(fixture.server.origin)
        fixture.signIn()
        // The repository uses the endpoint that the settings resolve from the session's stored
        // endpoint.
        val repository = fixture.repository(settings.current(fixture.storage.sessionEndpoint()))
        val next = "https://127.0.0.2:8443"

        assertEquals(
            EndpointChangeDecision.CONFIRM_SESSION_RESET,
            endpointChangeDecision(settings.current(), next, repository.hasSession(), confirmed = false),
        )
        // Confirmed: the session ends for every holder of the old context, and the new server wins.
        assertEquals(
            EndpointChangeDecision.SAVE_AND_RESET_SESSION,
            endpointChangeDecision(settings.current(), next, repository.hasSession(), confirmed = true),
        )
        // The session context is invalidated before the new endpoint is saved; afterwards the
        // repository built earlier has no session and the new server is current.
        invalidateAccountSessionContext(fixture.storage)
        settings.save(next)
        assertFalse(repository.hasSession())
        assertEquals(next, settings.current(fixture.storage.sessionEndpoint()))
        // Without a session, the change is saved with no confirmation.
        assertEquals(EndpointChangeDecision.SAVE, endpointChangeDecision(next, fixture.server.origin, false, false))
    }
}
