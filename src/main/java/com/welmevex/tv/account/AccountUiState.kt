/*
 * Immutable account screen state whose fields all have defaults, so a bare instance means not
 * loading, no profile, challenge or message, and no devices.
 */
package com.welmevex.tv.account

data class AccountUiState(
    val isLoading: Boolean = false,
    val profile: AccountProfile? = null,
    val devices: List<AccountDevice> = emptyList(),
    val challenge: LoginChallenge? = null,
    val secondsRemaining: Int = 0,
    val message: String? = null,
)
