package com.welmevex.tv.updates.download

/**
 * Persisted state of one update download operation and generation.
 */
data class UpdateDownloadRecord(
    val operationId: String,
    val generation: Long,
    val packageName: String,
    val versionCode: Long,
    val manifestDigest: String,
    val signedManifestBase64: String,
    val state: UpdateDownloadState,
    val downloadedBytes: Long = 0L,
    val strongEtag: String? = null,
    val privateFileName: String? = null,
    val failureReason: String? = null,
)
