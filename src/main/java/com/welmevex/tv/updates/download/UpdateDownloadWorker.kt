/*
 * Runs one update download operation as a WorkManager job. It reads the operation's persisted
 * record, checks the stored signed manifest again, and downloads the package into an
 * operation-scoped partial file. It then inspects the finished artifact and moves the record to
 * ARTIFACT_VERIFIED. The record store is the shared state, and every write passes the expected
 * generation to update; where the result is checked, a null result stops the worker as superseded.
 * The whole run holds a per-operation directory lock and keeps a foreground notification with a
 * cancel action up while it works.
 */
package com.welmevex.tv.updates.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.welmevex.tv.updates.security.VerifiedManifestEnvelope
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException

class UpdateDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing operation id or a generation of zero or less ends the job with failure rather
        // than retry, because rerunning the same input data cannot change the result.
        val operationId = inputData.getString(KEY_OPERATION_ID) ?: return Result.failure()
        val generation = inputData.getLong(KEY_GENERATION, -1L)
        if (generation <= 0L) return Result.failure()
        val directory = UpdateDownloadRepository.downloadDirectory(applicationContext)
        // The lock wraps the whole locked body, so the record reads, downloads and file renames
        // below all happen while it is held.
        return UpdateDownloadOperationLock.withLock(directory, operationId) {
            doWorkLocked(operationId, generation)
        }
    }

    private suspend fun doWorkLocked(operationId: String, expectedGeneration: Long): Result {
        // If the application context does not implement the provider, or reading the runtime
        // throws, the job asks for a retry instead of failing.
        val runtime = runCatching {
            (applicationContext as? UpdateDownloadRuntimeProvider)?.updateDownloadRuntime
        }.getOrNull() ?: return Result.retry()
        val directory = UpdateDownloadRepository.downloadDirectory(applicationContext)
        val recordStore = UpdateDownloadRecordStore(directory)
        var record = recordStore.read(operationId) ?: return Result.failure()
        // A snapshot taken before record is reassigned; the cancellation handler uses it to know
        // which files belonged to this run.
        val currentRecord = record
        // A generation mismatch means another enqueue owns the operation. The three listed states
        // leave nothing to do. DOWNLOADING, RETRYABLE_TRANSFER_FAILURE and TRANSFER_COMPLETE all
        // continue.
        if (
            record.generation != expectedGeneration ||
            record.state in setOf(
                UpdateDownloadState.CANCELLED,
                UpdateDownloadState.ARTIFACT_REJECTED,
                UpdateDownloadState.ARTIFACT_VERIFIED,
            )
        ) return Result.failure()
        pruneStaleOperationArtifacts(directory, record)
        val identity = runtime.currentIdentity()
        // The stored manifest bytes are verified again on every run against the current identity.
        // Any failure marks the operation ARTIFACT_REJECTED with reason manifest-reverification.
        val envelope = try {
            VerifiedManifestEnvelope.fromStored(
                Base64.getDecoder().decode(record.signedManifestBase64),
                record.manifestDigest,
                runtime.manifestVerifier,
                identity,
            )
        } catch (e: Exception) {
            recordStore.update(operationId, expectedGeneration) {
                it.copy(state = UpdateDownloadState.ARTIFACT_REJECTED, failureReason = "manifest-reverification")
            }
            return Result.failure()
        }
        val manifest = envelope.manifest
        // A manifest that verifies but names a different package or version ends the job without
        // touching the record.
        if (
            manifest.packageName != record.packageName ||
            manifest.versionCode != record.versionCode
        ) return Result.failure()
        return try {
            setForeground(createForegroundInfo())
            // A record already at TRANSFER_COMPLETE keeps its state, so the run skips the transfer
            // and goes straight to inspection.
            if (record.state != UpdateDownloadState.TRANSFER_COMPLETE) {
                record = recordStore.update(operationId, expectedGeneration) {
                    it.copy(
                        state = UpdateDownloadState.DOWNLOADING,
                        failureReason = null,
                    )
                } ?: return Result.failure()
            }
            if (!directory.exists() && !directory.mkdirs()) {
                return terminalFailure(recordStore, operationId, expectedGeneration, "storage")
            }
            // A recorded name is reused only if it belongs to this operation and ends in .part;
            // otherwise the generation-scoped partial name is used.
            val partialFile = record.privateFileName
                ?.takeIf {
                    isOperationArtifactName(operationId, it) &&
                        it.endsWith(".part")
                }
                ?.let { File(directory, it) }
                ?: operationPartialFile(directory, operationId, expectedGeneration)
            val verifiedFile = operationVerifiedFile(directory, operationId, expectedGeneration)
            // Re-reading after the DOWNLOADING update supplies the strong ETag and byte count that
            // the downloader resumes from.
            val latestRecord = recordStore.read(operationId)
                ?: return Result.failure()
            if (latestRecord.generation != expectedGeneration) {
                return Result.failure()
            }

            if (latestRecord.state != UpdateDownloadState.TRANSFER_COMPLETE) {
                // The trackers start from the persisted values. For example, with 3,000,000 bytes
                // stored, a callback at 4,000,000 differs by less than the 1,048,576 byte step, so
                // it is written only if a second has passed, the ETag changed or the total was
                // reached.
                var lastPersistedTag = latestRecord.strongEtag
                var lastPersistedBytes = latestRecord.downloadedBytes
                var lastPersistedAt = SystemClock.elapsedRealtime()
                val outcome = runtime.downloader().download(
                    manifest,
                    partialFile,
                    latestRecord.strongEtag,
                ) {
                    val now = SystemClock.elapsedRealtime()
                    // Persist progress only on etag change, every byte step, every interval or at the end
                    val shouldPersist = it.strongEtag != lastPersistedTag ||
                        it.downloadedBytes - lastPersistedBytes >= PROGRESS_BYTE_STEP ||
                        now - lastPersistedAt >= PROGRESS_INTERVAL_MS ||
                        it.downloadedBytes >= it.totalBytes
                    if (shouldPersist) {
                        val updated = recordStore.update(operationId, expectedGeneration) { current ->
                            current.copy(
                                state = UpdateDownloadState.DOWNLOADING,
                                downloadedBytes = it.downloadedBytes,
                                strongEtag = it.strongEtag,
                                privateFileName = partialFile.name,
                            )
                        }
                        // A null update means the generation moved on. Throwing out of the
                        // progress callback ends the download and reaches the cancellation handler
                        // below.
                        if (updated == null || isStopped) {
                            throw CancellationException("Update operation generation changed")
                        }
                        lastPersistedBytes = it.downloadedBytes
                        lastPersistedTag = it.strongEtag
                        lastPersistedAt = now
                        setProgress(
                            Data.Builder()
                                .putLong(KEY_DOWNLOADED_BYTES, it.downloadedBytes)
                                .putLong(KEY_TOTAL_BYTES, it.totalBytes)
                                .build(),
                        )
                        setForeground(createForegroundInfo(it.downloadedBytes, it.totalBytes))
                    }
                }
                // Rejected outcomes are terminal. Both retryable outcomes end this job with
                // failure but leave the bytes, ETag and file name in the record so a later run can
                // resume.
                when (outcome) {
                    is DownloadOutcome.Rejected -> {
                        return terminalFailure(recordStore, operationId, expectedGeneration, outcome.failure.name)
                    }

                    is DownloadOutcome.RetryablePartial -> {
                        recordStore.update(operationId, expectedGeneration) {
                            it.copy(
                                state = UpdateDownloadState.RETRYABLE_TRANSFER_FAILURE,
                                downloadedBytes = outcome.sizeBytes,
                                strongEtag = outcome.etag,
                                privateFileName = partialFile.name,
                                failureReason = "network",
                            )
                        }
                        return Result.failure()
                    }

                    is DownloadOutcome.RetryableFailure -> {
                        // Unlike the partial case, the file name comes from the outcome and is
                        // cleared when the outcome carries no file.
                        recordStore.update(operationId, expectedGeneration) {
                            it.copy(
                                state = UpdateDownloadState.RETRYABLE_TRANSFER_FAILURE,
                                downloadedBytes = outcome.sizeBytes,
                                strongEtag = outcome.etag,
                                privateFileName = outcome.file?.name,
                                failureReason = outcome.failure.name,
                            )
                        }
                        return Result.failure()
                    }

                    // Rethrown so the cancellation handler can delete files when the operation was
                    // cancelled.
                    DownloadOutcome.Cancelled -> throw CancellationException("Worker stopped")
                    is DownloadOutcome.Complete -> Unit
                }
                // TRANSFER_COMPLETE is persisted before inspection, so a run that stops after this
                // point resumes at inspection without downloading again.
                if (outcome is DownloadOutcome.Complete) {
                    val marked = recordStore.update(operationId, expectedGeneration) {
                        it.copy(
                            state = UpdateDownloadState.TRANSFER_COMPLETE,
                            downloadedBytes = outcome.sizeBytes,
                            strongEtag = outcome.etag,
                            privateFileName = partialFile.name,
                        )
                    }
                    if (marked == null) throw CancellationException("Update operation generation changed")
                }
            }

            // Both the fresh download path and the already-complete path come together here and
            // must see TRANSFER_COMPLETE for this generation.
            record = recordStore.read(operationId)
                ?: return Result.failure()
            if (
                record.generation != expectedGeneration ||
                record.state != UpdateDownloadState.TRANSFER_COMPLETE
            ) return Result.failure()
            runtime.onCheckpoint(
                UpdateDownloadCheckpoint.TRANSFER_COMPLETE_PERSISTED,
                record,
            )
            // Candidates in order: the recorded .verified.apk, the generation-scoped verified
            // file, the operation-wide verified name without a generation, and then the partial
            // file. For example, a run that stopped after the rename but before the final record
            // write finds the generation-scoped verified file.
            val recordedVerifiedFile = record.privateFileName
                ?.takeIf {
                    isOperationArtifactName(operationId, it) &&
                        it.endsWith(".verified.apk")
                }
                ?.let { File(directory, it) }
            var completedFile = File(directory, operationId + ".verified.apk")
            if (recordedVerifiedFile?.isFile == true) {
                completedFile = recordedVerifiedFile
            } else if (verifiedFile.isFile) {
                completedFile = verifiedFile
            } else if (completedFile.isFile) {
                // keep the verified APK already in place
            } else if (partialFile.isFile) {
                completedFile = partialFile
            } else {
                return terminalFailure(
                    recordStore,
                    operationId,
                    expectedGeneration,
                    "completed-artifact-missing",
                )
            }
            // The artifact is inspected against both the manifest and whatever identity is
            // currently installed for the package.
            val installed = runtime.installedIdentity(manifest.packageName)
            val verified = runtime.artifactInspector(identity, envelope.manifestDigest)
                .inspect(completedFile, manifest, installed)
            when (verified) {
                is ArtifactInspectionResult.Rejected -> {
                    return terminalFailure(recordStore, operationId, expectedGeneration, verified.reason.name)
                }

                is ArtifactInspectionResult.ArtifactVerified -> Unit
            }
            // The check runs again after inspection, because cancellation can happen while
            // inspection is running.
            val publishedRecord = recordStore.read(operationId)
                ?: return Result.failure()
            if (
                publishedRecord.generation != expectedGeneration ||
                publishedRecord.state != UpdateDownloadState.TRANSFER_COMPLETE
            ) throw IllegalStateException(
                "Cancelled/stale worker cannot publish verified artifact",
            )
            // Only a partial file is renamed. An existing target makes the rename refuse rather
            // than overwrite, and a false renameTo result fails the publication.
            if (completedFile == partialFile) {
                if (verifiedFile.exists() || !partialFile.renameTo(verifiedFile)) throw IllegalStateException(
                    "Could not atomically publish verified APK",
                )
                runtime.onCheckpoint(UpdateDownloadCheckpoint.FINAL_FILE_RENAMED, publishedRecord)
                completedFile = verifiedFile
            }
            // Under the package and version lock, the record is checked one last time and then
            // written as ARTIFACT_VERIFIED, with the byte count taken from the final file's
            // length.
            recordStore.withPackageVersionLock(manifest.packageName, manifest.versionCode) {
                val latestBeforePublish = recordStore.read(operationId)
                    ?: throw IllegalStateException("Update operation disappeared before publication")
                if (
                    latestBeforePublish.generation != expectedGeneration ||
                    latestBeforePublish.state != UpdateDownloadState.TRANSFER_COMPLETE
                ) {
                    throw IllegalStateException("Cancelled/stale worker cannot publish verified artifact")
                }
                val publishedState = recordStore.update(operationId, expectedGeneration) {
                    it.copy(
                        state = UpdateDownloadState.ARTIFACT_VERIFIED,
                        downloadedBytes = completedFile.length(),
                        privateFileName = completedFile.name,
                        failureReason = null,
                    )
                }
                if (publishedState == null) {
                    throw IllegalStateException("Operation generation changed before publication")
                }
            }
            Result.success()
        } catch (cancelled: CancellationException) {
            val current = recordStore.read(operationId)
            if (
                current?.state == UpdateDownloadState.CANCELLED &&
                current.generation == expectedGeneration + 1L
            ) {
                deleteOperationArtifacts(directory, currentRecord)
            }
            throw cancelled
        } catch (e: Exception) {
            terminalFailure(recordStore, operationId, expectedGeneration, "verification-or-worker")
        }
    }

    /**
     * Marks the operation ARTIFACT_REJECTED with the given reason and ignores whether the
     * generation-checked update applied.
     */
    private fun terminalFailure(
        recordStore: UpdateDownloadRecordStore,
        operationId: String,
        generation: Long,
        reason: String,
    ): Result {
        recordStore.update(operationId, generation) {
            it.copy(
                state = UpdateDownloadState.ARTIFACT_REJECTED,
                failureReason = reason,
            )
        }
        return Result.failure()
    }

    /**
     * Deletes every file of this operation except the generation-scoped partial and verified names
     * and the recorded file name. At TRANSFER_COMPLETE it also keeps the names without a
     * generation. For example, a .part left from an older generation is removed.
     */
    private fun pruneStaleOperationArtifacts(
        directory: File,
        record: UpdateDownloadRecord,
    ) {
        val active = mutableSetOf(
            operationPartialFile(directory, record.operationId, record.generation).name,
            operationVerifiedFile(directory, record.operationId, record.generation).name,
        )
        record.privateFileName
            ?.takeIf { isOperationArtifactName(record.operationId, it) }
            ?.let(active::add)
        if (record.state == UpdateDownloadState.TRANSFER_COMPLETE) {
            active += record.operationId + ".part"
            active += record.operationId + ".verified.apk"
        }
        directory.listFiles().orEmpty()
            .filter { isOperationArtifactName(record.operationId, it.name) }
            .filterNot { it.name in active }
            .forEach { it.delete() }
    }

    /**
     * Rebuilds the notification on each call and creates the channel each time too. The default
     * zeros give an indeterminate bar.
     */
    internal fun createForegroundInfo(
        downloadedBytes: Long = 0L,
        totalBytes: Long = 0L,
    ): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Загрузка обновления",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // The request code comes from the worker id. FLAG_UPDATE_CURRENT replaces the extras, so
        // the cancel broadcast carries this job's operation id and generation.
        val cancel = PendingIntent.getBroadcast(
            applicationContext,
            id.hashCode(),
            Intent(applicationContext, UpdateDownloadCancelReceiver::class.java)
                .setAction("com.welmevex.tv.updates.CANCEL_DOWNLOAD")
                .putExtra(
                    KEY_OPERATION_ID,
                    inputData.getString(KEY_OPERATION_ID),
                )
                .putExtra(
                    KEY_GENERATION,
                    inputData.getLong(KEY_GENERATION, -1L),
                ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Проверка обновления")
            .setContentText("Загружается пакет обновления")
            .setProgress(totalBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), downloadedBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), totalBytes <= 0L)
            .setOngoing(true)
            .addAction(0, "Отменить", cancel)
            .build()
        // From Android Q the foreground type is declared as data sync; older versions take no
        // type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val KEY_OPERATION_ID = "operation_id"
        const val KEY_GENERATION = "operation_generation"
        const val KEY_DOWNLOADED_BYTES = "downloaded_bytes"
        const val KEY_TOTAL_BYTES = "total_bytes"
        private const val CHANNEL_ID = "welmevex_update_download"
        private const val NOTIFICATION_ID = 3402
        /**
         * One MiB between progress writes, together with the one-second interval below.
         */
        private const val PROGRESS_BYTE_STEP = 1024L * 1024L
        private const val PROGRESS_INTERVAL_MS = 1_000L
    }
}
