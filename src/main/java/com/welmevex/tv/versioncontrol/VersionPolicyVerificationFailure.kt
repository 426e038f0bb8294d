/*
 * Kinds of verification failure, exposed through VersionPolicyVerificationException.failure.
 */
package com.welmevex.tv.versioncontrol

enum class VersionPolicyVerificationFailure {
    INVALID_JSON,
    INVALID_SCHEMA,
    UNKNOWN_SIGNING_KEY,
    INVALID_SIGNATURE,
    OUT_OF_VALIDITY_WINDOW,
    IDENTITY_MISMATCH
}
