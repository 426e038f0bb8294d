/*
 * Sealed outcomes of one download attempt, so a when expression can cover every case exhaustively.
 */
package com.welmevex.tv.updates.download

import java.io.File

/** Non-complete states may retain a partial file. */
sealed interface DownloadOutcome {
    data class Complete(val file: File, val sizeBytes: Long, val sha256: String, val etag: String?) : DownloadOutcome
    data class RetryablePartial(val file: File, val sizeBytes: Long, val etag: String?) : DownloadOutcome
    /**
     * Unlike RetryablePartial, file is nullable here, so a retryable failure may leave no partial
     * file.
     */
    data class RetryableFailure(val failure: DownloadFailure, val file: File?, val sizeBytes: Long, val etag: String?) : DownloadOutcome
    data class Rejected(val failure: DownloadFailure) : DownloadOutcome
    data object Cancelled : DownloadOutcome
}
