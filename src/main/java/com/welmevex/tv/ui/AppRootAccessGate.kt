/*
 * Gates protected UI content and suspending work on the account being signed in. The overloads
 * that take an entitlement decision also require that decision to allow access. Each helper
 * returns the produced value, or null when access is denied, and a denied call never invokes the
 * lambda.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.account.AccountAccessState
import com.welmevex.tv.subscription.EntitlementAccess
import com.welmevex.tv.subscription.EntitlementAccessDecision

internal fun <T> protectedContentIfAuthorized(
    state: AccountAccessState,
    createProtectedContent: () -> T
): T? {
    return if (state == AccountAccessState.SIGNED_IN) {
        createProtectedContent()
    } else {
        null
    }
}

/**
 * A null entitlement never allows content. With allowCurrentPlaybackToFinish, RECHECK_REQUIRED and
 * EXPIRED also pass, but the account must still be SIGNED_IN.
 */
internal fun <T> protectedContentIfAuthorized(
    state: AccountAccessState,
    entitlement: EntitlementAccessDecision?,
    allowCurrentPlaybackToFinish: Boolean = false,
    createProtectedContent: () -> T
): T? {
    // Playback already in progress may continue while the entitlement needs a recheck or has expired.
    val entitlementAllowsContent = entitlement?.protectedAccessAllowed == true ||
        (
            allowCurrentPlaybackToFinish &&
                entitlement?.access in setOf(
                    EntitlementAccess.RECHECK_REQUIRED,
                    EntitlementAccess.EXPIRED
                )
            )

    return if (
        state == AccountAccessState.SIGNED_IN &&
        entitlementAllowsContent
    ) {
        createProtectedContent()
    } else {
        null
    }
}

internal suspend inline fun <T> runProtectedWorkIfAuthorized(
    state: AccountAccessState,
    work: suspend () -> T
): T? {
    return if (state == AccountAccessState.SIGNED_IN) {
        work()
    } else {
        null
    }
}

/**
 * Unlike the content overload, this has no allowance for RECHECK_REQUIRED or EXPIRED. Only
 * protectedAccessAllowed == true, together with SIGNED_IN, lets the work run.
 */
internal suspend inline fun <T> runProtectedWorkIfAuthorized(
    state: AccountAccessState,
    entitlement: EntitlementAccessDecision?,
    work: suspend () -> T
): T? {
    return if (
        state == AccountAccessState.SIGNED_IN &&
        entitlement?.protectedAccessAllowed == true
    ) {
        work()
    } else {
        null
    }
}
