/*
 * Describes a trial entitlement as a status string with optional start and end times.
 */
package com.welmevex.tv.account

data class AccountTrialEntitlement(
    val status: String,
    val startsAt: Long?,
    val endsAt: Long?,
)
