/*
 * Holds an entitlement's status, optional source, and optional start and end times.
 */
package com.welmevex.tv.account

data class AccountEffectiveEntitlement(
    val status: String,
    val source: String?,
    val startsAt: Long?,
    val endsAt: Long?
)
