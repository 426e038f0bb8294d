/*
 * Categories of manifest rejection, exposed through the failure property of
 * ManifestVerificationException so callers can tell reasons apart.
 */
package com.welmevex.tv.updates.security

enum class ManifestVerificationFailure {
    INVALID_JSON,
    INVALID_SCHEMA,
    UNKNOWN_SIGNING_KEY,
    INVALID_SIGNATURE,
    MANIFEST_FRESHNESS_REQUIRED,
    MANIFEST_OUT_OF_VALIDITY_WINDOW,
    IDENTITY_MISMATCH,
    SDK_INCOMPATIBLE,
    ABI_INCOMPATIBLE,
    INVALID_ARTIFACT_METADATA,
    SIGNER_NOT_ALLOWED
}
