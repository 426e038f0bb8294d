/*
 * The result is either a manifest offering an update, or both version codes when none applies.
 */
package com.welmevex.tv.updates.security

sealed interface ManifestCheckResult {
    data class UpdateAvailable(val manifest: UpdateManifest) : ManifestCheckResult
    data class UpToDate(
        val installedVersionCode: Long,
        val manifestVersionCode: Long
    ) : ManifestCheckResult
}
