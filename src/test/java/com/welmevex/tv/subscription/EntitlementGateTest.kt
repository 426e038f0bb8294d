/*
 * Runs EntitlementAccessOwner against the account server fixture with an injected elapsed clock,
 * walking one account from unpaid through paid to expired. The results of refresh reach state
 * asynchronously, so the test awaits state, or keeps asking via askUntil, until the expected
 * status shows, and only then reads currentDecision.
 */
package com.welmevex.tv.subscription

import com.welmevex.tv.account.AccountStandInFixture
import com.welmevex.tv.account.askUntil
import com.welmevex.tv.account.await
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EntitlementGateTest {
    private val fixture = AccountStandInFixture()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
        fixture.server.stop()
    }

    @Test
    fun unpaidIsBlockedPaidIsAllowedAndTheWindowEndAsksForARecheck() = runBlocking<Unit> {
        fixture.signIn()
        var elapsedMs = 0L
        // elapsedMs is read through the lambda, so bumping it below moves the owner's clock
        // without real waiting.
        val owner = EntitlementAccessOwner(fixture.repository(), scope, nowElapsedMs = { elapsedMs })
        owner.refresh()
        owner.state.await { it.verification == EntitlementVerification.VERIFIED }
        assertEquals(EntitlementAccess.NONE, owner.currentDecision()!!.access)
        assertFalse(owner.currentDecision()!!.protectedAccessAllowed)

        val now = System.currentTimeMillis() / 1000
        fixture.server.setEntitlementActive(startsAt = now - 60, endsAt = now + 30)
        owner.state.askUntil({ owner.refresh() }) { it.entitlements?.entitlement?.status == "active" }
        assertTrue(owner.currentDecision()!!.protectedAccessAllowed)

        // The paid window ends on the device's clock: access stops until the server is asked again.
        elapsedMs += 31_000
        // 31 s after the fetch passes the 30 s left in the window, so the decision changes locally
        // before any new refresh.
        assertEquals(EntitlementAccess.RECHECK_REQUIRED, owner.currentDecision()!!.access)
        // The server's clock is moved past endsAt too, so the next refresh reports the window as
        // expired.
        fixture.server.nowSeconds = { now + 31 }
        owner.state.askUntil({ owner.refresh() }) { it.entitlements?.entitlement?.status == "expired" }
        assertEquals(EntitlementAccess.EXPIRED, owner.currentDecision()!!.access)
    }

}
