/*
 * Cancels one generation of an update download operation and reports whether the caller should run
 * it again. It reads the stored record, cancels the matching unique WorkManager job, writes a
 * CANCELLED record one generation ahead through store.updateCancellable, then deletes that
 * generation's files while holding the per-operation lock. A missing record, an older record or
 * finished cleanup gives COMPLETE. A lock timeout or an unexpected record state gives RETRY.
 */
package com.welmevex.tv.updates.download

import android.content.Context
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object UpdateDownloadCancellationProcessor {
    /**
     * Bounds each lock wait below to one second.
     */
    const val LOCK_WAIT_DEADLINE_MS = 1_000L

    enum class Outcome {
        COMPLETE,
        RETRY,
    }

    suspend fun process(
        context: Context,
        operationId: String,
        requestedGeneration: Long,
        store: UpdateDownloadRecordStore =
            UpdateDownloadRecordStore(UpdateDownloadRepository.downloadDirectory(context)),
    ): Outcome {
        // A non-positive generation is treated as nothing to cancel.
        if (requestedGeneration <= 0L) return Outcome.COMPLETE
        val directory = UpdateDownloadRepository.downloadDirectory(context)
        var record = withContext(Dispatchers.IO) { store.read(operationId) } ?: return Outcome.COMPLETE
        // A record behind the requested generation returns COMPLETE without touching work or
        // files.
        if (record.generation < requestedGeneration) return Outcome.COMPLETE
        // WorkManager failures are swallowed so the record and file steps still run.
        runCatching {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(
                updateDownloadWorkName(
                    packageName = record.packageName,
                    versionCode = record.versionCode,
                    manifestDigest = record.manifestDigest,
                    generation = requestedGeneration,
                ),
            )
        }
        // The tombstone is written only when the record is exactly at the requested generation.
        // With requested 3 and record 4, this block is skipped and the check at the state test
        // below decides.
        if (record.generation == requestedGeneration) {
            var updated: UpdateDownloadRecord? = null
            // Writes a cancelled tombstone one generation ahead of the requested one.
            val cancellationLockAcquired = withTimeoutOrNull(LOCK_WAIT_DEADLINE_MS) {
                updated = store.updateCancellable(operationId, requestedGeneration) {
                    it.copy(
                        generation = it.generation + 1L,
                        state = UpdateDownloadState.CANCELLED,
                        failureReason = null,
                    )
                }
                true
            } ?: return Outcome.RETRY
            // This always holds, because a timeout has already returned RETRY.
            check(cancellationLockAcquired)
            // A null result means the update produced no record. A re-read that is still at or
            // below the requested generation is retried.
            if (updated == null) {
                record = withContext(Dispatchers.IO) { store.read(operationId) } ?: return Outcome.COMPLETE
                if (record.generation <= requestedGeneration) return Outcome.RETRY
            } else {
                record = requireNotNull(updated)
                runCatching {
                    val runtime = context.applicationContext as? UpdateDownloadRuntimeProvider
                    runtime?.updateDownloadRuntime?.onCheckpoint(
                        UpdateDownloadCheckpoint.CANCEL_TOMBSTONE_WRITTEN,
                        record,
                    )
                }
            }
        }
        // With requested 3, a record at 4 that is not CANCELLED is retried, while a record at 5
        // goes on to cleanup.
        if (record.generation == requestedGeneration + 1L &&
            record.state != UpdateDownloadState.CANCELLED
        ) {
            return Outcome.RETRY
        }
        val lockAcquired = withTimeoutOrNull(LOCK_WAIT_DEADLINE_MS) {
            UpdateDownloadOperationLock.withLock(directory, operationId) {
                runCatching {
                    val runtime = context.applicationContext as? UpdateDownloadRuntimeProvider
                    runtime?.updateDownloadRuntime?.onCheckpoint(
                        UpdateDownloadCheckpoint.CANCEL_BEFORE_FILE_CLEANUP,
                        record,
                    )
                }
                withContext(Dispatchers.IO) {
                    // Files are chosen by the requested generation together with the name stored
                    // on the record.
                    deleteOperationGenerationArtifacts(
                        directory = directory,
                        operationId = operationId,
                        generation = requestedGeneration,
                        recordedName = record.privateFileName,
                    )
                }
            }
            true
        } ?: false
        // A lock timeout gives false here, which becomes RETRY.
        return if (lockAcquired) Outcome.COMPLETE else Outcome.RETRY
    }
}
