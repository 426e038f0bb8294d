package com.welmevex.tv.account

/** Proof that the bound context and stored credentials still belong to the same session. */
data class AccountSessionSnapshot(
    val contextGeneration: Long,
    val sessionGeneration: Long,
    val tokens: AccountTokens,
)
