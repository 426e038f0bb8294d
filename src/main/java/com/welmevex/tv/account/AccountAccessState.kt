/*
 * Four access states that AccountAccessOwner publishes for a saved session.
 */
package com.welmevex.tv.account

enum class AccountAccessState {
    CHECKING,
    SIGNED_OUT,
    SIGNED_IN,
    TEMPORARILY_UNAVAILABLE
}
