/*
 * Lists four outcomes of an endpoint change, from no change to saving while resetting the session.
 */
package com.welmevex.tv.account

enum class EndpointChangeDecision {
    NO_CHANGE,
    SAVE,
    CONFIRM_SESSION_RESET,
    SAVE_AND_RESET_SESSION,
}
