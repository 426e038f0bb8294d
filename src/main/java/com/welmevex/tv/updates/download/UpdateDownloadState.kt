/*
 * States an update download can pass through, covering transfer and artifact checks.
 */
package com.welmevex.tv.updates.download

enum class UpdateDownloadState {
    QUEUED,
    DOWNLOADING,
    RETRYABLE_TRANSFER_FAILURE,
    CANCELLED,
    TRANSFER_COMPLETE,
    ARTIFACT_REJECTED,
    ARTIFACT_VERIFIED
}
