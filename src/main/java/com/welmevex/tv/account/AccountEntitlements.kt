/*
 * Groups the effective and trial entitlements with a server time.
 */
package com.welmevex.tv.account

data class AccountEntitlements(
    val entitlement: AccountEffectiveEntitlement,
    val trial: AccountTrialEntitlement,
    val serverTime: Long
)
