/*
 * Kinds of policy download failure; only INVALID_URL halts the URL fallback.
 */
package com.welmevex.tv.versioncontrol

enum class VersionPolicyFetchFailure {
    INVALID_URL,
    HTTP_STATUS,
    TOO_LARGE,
    EMPTY_BODY,
    NETWORK
}
