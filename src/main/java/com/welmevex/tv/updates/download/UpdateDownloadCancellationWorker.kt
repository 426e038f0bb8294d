package com.welmevex.tv.updates.download

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Processes a persisted update download cancellation request through
 * [UpdateDownloadCancellationProcessor].
 */
class UpdateDownloadCancellationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Bad input will not change on a rerun, so it fails instead of retrying.
        val operationId = inputData.getString(KEY_OPERATION_ID) ?: return Result.failure()
        // -1 marks an absent generation, and only positive generations pass.
        val generation = inputData.getLong(KEY_GENERATION, -1L)
        if (!operationId.matches(OPERATION_ID) || generation <= 0L) return Result.failure()
        return when (UpdateDownloadCancellationProcessor.process(
            applicationContext,
            operationId,
            generation
        )) {
            UpdateDownloadCancellationProcessor.Outcome.COMPLETE -> Result.success()
            UpdateDownloadCancellationProcessor.Outcome.RETRY -> Result.retry()
        }
    }

    companion object {
        const val KEY_OPERATION_ID = "cancel_operation_id"
        const val KEY_GENERATION = "cancel_operation_generation"
        /**
         * 36 characters of lowercase hex and hyphens, the length of a UUID string; hyphen
         * positions are not checked.
         */
        private val OPERATION_ID = Regex("[0-9a-f-]{36}")
    }
}
