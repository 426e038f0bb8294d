/*
 * A minimum required version code, with a message and issue and expiry values.
 */
package com.welmevex.tv.versioncontrol

data class VersionPolicy(
    val minimumVersionCode: Long,
    val message: String,
    val issuedAt: Long,
    val expiresAt: Long,
)
