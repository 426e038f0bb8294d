/*
 * Enumerates four verification states: checking, verified, unavailable and signed out.
 */
package com.welmevex.tv.subscription

enum class EntitlementVerification {
    CHECKING,
    VERIFIED,
    UNAVAILABLE,
    SIGNED_OUT,
}
