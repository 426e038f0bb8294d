/*
 * Turns a server entitlement snapshot into an access decision. It first estimates the current
 * server time from the response's server timestamp and the monotonic time since the response
 * arrived, then checks that estimate against the entitlement window and the trial end.
 */
package com.welmevex.tv.subscription

import com.welmevex.tv.account.AccountEntitlements

object EntitlementAccessPolicy {

    /** Server time plus monotonic time elapsed since the response was received. */
    fun evaluate(
        state: AccountEntitlements,
        receivedElapsedMs: Long,
        nowElapsedMs: Long,
    ): EntitlementAccessDecision {
        // A negative elapsed time is clamped to zero, and integer division truncates, so 2_999 ms
        // adds 2 seconds.
        val elapsedSeconds = (nowElapsedMs - receivedElapsedMs).coerceAtLeast(0L) / 1_000L
        val estimatedServerTime = state.serverTime + elapsedSeconds
        val startsAt = state.entitlement.startsAt
        val endsAt = state.entitlement.endsAt
        val access = when (state.entitlement.status) {
            "active" -> when {
                startsAt == null || endsAt == null -> EntitlementAccess.RECHECK_REQUIRED
                // The window is half-open, so when the estimate equals endsAt the result falls
                // through to RECHECK_REQUIRED.
                estimatedServerTime >= startsAt && estimatedServerTime < endsAt -> EntitlementAccess.ACTIVE
                else -> EntitlementAccess.RECHECK_REQUIRED
            }
            "scheduled" -> when {
                startsAt == null || endsAt == null -> EntitlementAccess.RECHECK_REQUIRED
                estimatedServerTime < startsAt -> EntitlementAccess.SCHEDULED
                else -> EntitlementAccess.RECHECK_REQUIRED
            }
            "expired" -> EntitlementAccess.EXPIRED
            "revoked" -> EntitlementAccess.REVOKED
            "none" -> EntitlementAccess.NONE
            else -> EntitlementAccess.RECHECK_REQUIRED
        }
        // Trial time remaining is null unless the trial is active and has an end time, and it is
        // never negative: with endsAt 100 and an estimate of 130 it is 0.
        val trialRemaining = state.trial.endsAt
            ?.takeIf { state.trial.status == "active" }
            ?.let { (it - estimatedServerTime).coerceAtLeast(0) }
        return EntitlementAccessDecision(access, estimatedServerTime, trialRemaining)
    }
}
