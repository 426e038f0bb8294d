package com.welmevex.tv.updates.download

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The unique name includes both operation id and generation, so KEEP leaves an already queued
 * cancel for the same generation in place, while a new generation gets its own work.
 */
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

/**
 * Waits on the IO dispatcher for the enqueue future. Returns false instead of throwing on timeout,
 * failure or interruption.
 */
suspend fun awaitCancellationEnqueue(timeoutMs: Long, submit: () -> Future<*>): Boolean =
    withContext(Dispatchers.IO) {
        try {
            submit().get(timeoutMs, TimeUnit.MILLISECONDS)
            true
        } catch (e: InterruptedException) {
            // Restores the interrupt flag cleared by the exception so callers still see the
            // interruption.
            Thread.currentThread().interrupt()
            false
        } catch (e: Exception) {
            false
        }
    }
