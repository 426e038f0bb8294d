/*
 * Result of one login poll: a status string, plus tokens that default to null.
 */
package com.welmevex.tv.account

data class LoginPoll(
    val status: String,
    val tokens: AccountTokens? = null,
)
