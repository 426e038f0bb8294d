/*
 * Display fields for the account entitlement screen, with optional lines defaulting off.
 */
package com.welmevex.tv.subscription

data class AccountEntitlementPresentation(
    val title: String,
    val detail: String? = null,
    val trialRemaining: String? = null,
    val endsAt: String? = null,
    val showRetry: Boolean = false
)
