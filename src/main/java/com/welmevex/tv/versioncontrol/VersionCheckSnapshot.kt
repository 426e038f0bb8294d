/*
 * Pairs a check status with the installed version and an optional policy; updateRequired is
 * derived from status.
 */
package com.welmevex.tv.versioncontrol

data class VersionCheckSnapshot(
    val status: VersionCheckStatus,
    val installedVersion: InstalledAppVersion,
    val policy: VersionPolicy? = null,
) {
    val updateRequired: Boolean get() = status == VersionCheckStatus.UPDATE_REQUIRED
}
