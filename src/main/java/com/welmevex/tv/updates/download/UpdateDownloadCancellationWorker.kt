/*
 * Runs a cancellation request as unique WorkManager work and maps the processor's outcome to a
 * work result. enqueueCancellationWork names the work by operation id and generation, passes both
 * as input data and sets linear 10 s backoff. With the default KEEP policy, enqueueing the same
 * pair again leaves the existing work in place. awaitCancellationEnqueue blocks on the IO
 * dispatcher and returns true only if the future completes within the timeout.
 */
package com.welmevex.tv.updates.download

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Processes a persisted update download cancellation request through
 * [UpdateDownloadCancellationProcessor].
 */
class UpdateDownloadCancellationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val operationId = inputData.getString(KEY_OPERATION_ID) ?: return Result.failure()
        // The -1 default makes a missing generation fail the positive check below.
        val generation = inputData.getLong(KEY_GENERATION, -1L)
        // matches needs the whole string to be 36 lowercase hex digits or hyphens; bad input fails
        // without retry.
        if (!operationId.matches(OPERATION_ID) || generation <= 0L) return Result.failure()
        return when (UpdateDownloadCancellationProcessor.process(
            applicationContext,
            operationId,
            generation
        )) {
            UpdateDownloadCancellationProcessor.Outcome.COMPLETE -> Result.success()
            // Linear backoff scales the 10 s delay by the attempt count: 10 s, 20 s, 30 s.
            UpdateDownloadCancellationProcessor.Outcome.RETRY -> Result.retry()
        }
    }

    companion object {
        const val KEY_OPERATION_ID = "cancel_operation_id"
        const val KEY_GENERATION = "cancel_operation_generation"
        private val OPERATION_ID = Regex("[0-9a-f-]{36}")
    }
}

fun enqueueCancellationWork(
    context: Context,
    operationId: String,
    generation: Long,
    policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP,
): Operation = WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
    updateDownloadCancellationWorkName(operationId, generation),
    policy,
    OneTimeWorkRequest.Builder(UpdateDownloadCancellationWorker::class.java)
        .setInputData(Data.Builder()
            .putString("cancel_operation_id", operationId)
            .putLong("cancel_operation_generation", generation)
            .build())
        .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
        .addTag("welmevex-update-cancel-$operationId-$generation")
        .build(),
)

suspend fun awaitCancellationEnqueue(timeoutMs: Long, submit: () -> Future<*>): Boolean =
    withContext(Dispatchers.IO) {
        try {
            // A timeout or failed future throws into the catches below; the result value itself is
            // ignored.
            submit().get(timeoutMs, TimeUnit.MILLISECONDS)
            true
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that get cleared.
            Thread.currentThread().interrupt()
            false
        } catch (e: Exception) {
            false
        }
    }
