package com.welmevex.tv.account

/**
 * Defaults describe an idle screen: no profile, devices, challenge or error.
 */
data class AccountUiState(
    val loading: Boolean = false,
    val profile: AccountProfile? = null,
    val devices: List<AccountDevice> = emptyList(),
    val challenge: LoginChallenge? = null,
    val secondsLeft: Int = 0,
    val error: String? = null,
)
