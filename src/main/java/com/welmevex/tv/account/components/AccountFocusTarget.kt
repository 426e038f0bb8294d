package com.welmevex.tv.account.components

/**
 * The control that gets focus back after a confirmation dialog closes.
 */
sealed interface AccountFocusTarget {
    data class Device(val id: String) : AccountFocusTarget

    data object Logout : AccountFocusTarget
}
