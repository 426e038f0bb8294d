/*
 * Checks the access decision computed from an entitlement snapshot fetched at server time 1 000 s.
 */
package com.welmevex.tv.subscription

import com.welmevex.tv.account.AccountEffectiveEntitlement
import com.welmevex.tv.account.AccountEntitlements
import com.welmevex.tv.account.AccountTrialEntitlement
import org.junit.Assert.assertEquals
import org.junit.Test

class EntitlementAccessPolicyTest {
    private fun state(status: String, startsAt: Long?, endsAt: Long?) = AccountEntitlements(
        entitlement = AccountEffectiveEntitlement(status, "payment", startsAt, endsAt),
        trial = AccountTrialEntitlement("none", null, null),
        serverTime = 1_000L,
    )

    @Test
    fun activeWindowIsHalfOpenAndAdvancesWithElapsedTime() {
        val active = state("active", startsAt = 900L, endsAt = 1_010L)
        assertEquals(EntitlementAccess.ACTIVE, EntitlementAccessPolicy.evaluate(active, 0L, 9_999L).access)
        // 900–1 010 s leaves 10 s after server time 1 000: 9 999 ms of elapsed time is still
        // inside, while 10 000 ms hits the excluded end and gives RECHECK_REQUIRED rather than
        // ACTIVE.
        assertEquals(EntitlementAccess.RECHECK_REQUIRED, EntitlementAccessPolicy.evaluate(active, 0L, 10_000L).access)
        assertEquals(EntitlementAccess.NONE, EntitlementAccessPolicy.evaluate(state("none", null, null), 0L, 0L).access)
    }
}
