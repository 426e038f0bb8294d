/*
 * Values carried by DownloadOutcome failure states and by DownloadPolicyException.
 */
package com.welmevex.tv.updates.download

/** Categories of download failure. */
enum class DownloadFailure {
    INVALID_URL,
    FILE_TOO_LARGE,
    INSUFFICIENT_SPACE,
    HTTP_STATUS,
    INVALID_RESPONSE,
    HASH_MISMATCH,
    IO,
    DEADLINE_EXCEEDED,
}
