package com.welmevex.tv.subscription

import com.welmevex.tv.account.AccountEntitlements

/** Immutable snapshot of entitlement access state. */
data class EntitlementAccessOwnerState(
    val verification: EntitlementVerification,
    val entitlements: AccountEntitlements? = null,
    val receivedElapsedMs: Long? = null,
    val errorStatus: Int? = null,
    val failure: EntitlementAccessFailure? = null,
    val isRefreshing: Boolean = false,
)
