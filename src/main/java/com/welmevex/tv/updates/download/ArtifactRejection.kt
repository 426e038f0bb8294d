/*
 * Lists the reasons carried by ArtifactInspectionResult.Rejected when an artifact fails file,
 * hash, APK, compatibility or signer checks.
 */
package com.welmevex.tv.updates.download

enum class ArtifactRejection {
    MISSING_OR_UNREADABLE,
    SIZE_MISMATCH,
    HASH_MISMATCH,
    INVALID_APK,
    PACKAGE_MISMATCH,
    VERSION_MISMATCH,
    SDK_MISMATCH,
    ABI_MISMATCH,
    SIGNATURE_MISSING_OR_INVALID,
    SIGNER_MISMATCH,
    INSTALLED_IDENTITY_MISMATCH,
}
