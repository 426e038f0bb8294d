/*
 * Progress snapshot of a download; strongEtag may be null.
 */
package com.welmevex.tv.updates.download

data class DownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val strongEtag: String?,
)
