/*
 * Enumerates named points in a download's completion and cancellation steps.
 */
package com.welmevex.tv.updates.download

enum class UpdateDownloadCheckpoint {
    TRANSFER_COMPLETE_PERSISTED,
    FINAL_FILE_RENAMED,
    CANCEL_TOMBSTONE_WRITTEN,
    CANCEL_BEFORE_FILE_CLEANUP,
}
