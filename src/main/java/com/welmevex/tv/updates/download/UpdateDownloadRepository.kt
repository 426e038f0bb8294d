/*
 * Coordinates update download operations between the record store and WorkManager. startDownload
 * finds or creates one record per package and version while holding that pair's lock, then
 * enqueues a worker. Cancellation goes to UpdateDownloadCancellationProcessor, and retry raises
 * the generation before enqueuing again. withVerifiedArtifact re-verifies the stored manifest and
 * re-inspects the verified APK while holding the operation lock. The generation appears in both
 * work names and artifact file names, so each attempt gets its own unique work and its own files.
 */
package com.welmevex.tv.updates.download

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.welmevex.tv.updates.security.VerifiedManifestEnvelope
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class UpdateDownloadRepository(
    context: Context,
    private val store: UpdateDownloadRecordStore = UpdateDownloadRecordStore(downloadDirectory(context)),
    private val workManager: WorkManager = WorkManager.getInstance(context),
) {
    /**
     * This context is also the one checked for UpdateDownloadRuntimeProvider.
     */
    private val appContext = context.applicationContext

    /**
     * Returns the operation id. Throws IllegalArgumentException when a record with a different
     * manifest digest already owns this package and version.
     */
    fun startDownload(envelope: VerifiedManifestEnvelope): String {
        val manifest = envelope.manifest
        // The lock block returns Unit, so the id is captured here and checked after the block.
        var operationId: String? = null
        store.withPackageVersionLock(manifest.packageName, manifest.versionCode) {
            // Every record is read, and only the first match for this package and version is used.
            val existing = store.readAll().firstOrNull {
                it.packageName == manifest.packageName && it.versionCode == manifest.versionCode
            }
            when {
                existing == null -> {
                    val record = UpdateDownloadRecord(
                        operationId = UUID.randomUUID().toString(),
                        generation = 1,
                        packageName = manifest.packageName,
                        versionCode = manifest.versionCode,
                        manifestDigest = envelope.manifestDigest,
                        signedManifestBase64 = Base64.getEncoder().encodeToString(envelope.rawBytes()),
                        state = UpdateDownloadState.QUEUED,
                    )
                    store.create(record)
                    operationId = record.operationId
                    enqueue(record, ExistingWorkPolicy.KEEP)
                }
                existing.manifestDigest != envelope.manifestDigest ->
                    require(false) { "A different signed manifest already owns this package/version operation" }
                else -> {
                    // A CANCELLED or ARTIFACT_REJECTED record restarts: generation + 1, progress
                    // and file name cleared. A record in any other state is reused as it is.
                    val candidate = if (existing.state !in setOf(
                            UpdateDownloadState.CANCELLED,
                            UpdateDownloadState.ARTIFACT_REJECTED,
                        )
                    ) {
                        existing
                    } else {
                        // If the generation changed concurrently, this returns null; the existing
                        // id is then returned and nothing is enqueued.
                        store.update(existing.operationId, existing.generation) {
                            it.copy(
                                generation = it.generation + 1,
                                state = UpdateDownloadState.QUEUED,
                                downloadedBytes = 0,
                                privateFileName = null,
                                failureReason = null,
                            )
                        }
                    }
                    operationId = candidate?.operationId ?: existing.operationId
                    // Only active states are re-enqueued, so calling again for an
                    // ARTIFACT_VERIFIED or RETRYABLE_TRANSFER_FAILURE record just returns its id.
                    if (candidate != null && candidate.state in setOf(
                            UpdateDownloadState.QUEUED,
                            UpdateDownloadState.DOWNLOADING,
                            UpdateDownloadState.TRANSFER_COMPLETE,
                        )
                    ) {
                        enqueue(candidate, ExistingWorkPolicy.KEEP)
                    }
                }
            }
        }
        return requireNotNull(operationId)
    }

    /**
     * Does nothing for an unknown or already cancelled id. A RETRY outcome schedules cancellation
     * work keyed to the generation that was read here.
     */
    suspend fun cancelDownload(id: String) {
        val record = withContext(Dispatchers.IO) { store.read(id) } ?: return
        if (record.state == UpdateDownloadState.CANCELLED) {return}
        val outcome = UpdateDownloadCancellationProcessor.process(appContext, id, record.generation, store)
        if (outcome == UpdateDownloadCancellationProcessor.Outcome.RETRY) {
            enqueueCancellationWork(
                appContext,
                id,
                record.generation,
                ExistingWorkPolicy.KEEP,
            )
        }
    }

    /**
     * Raising the generation yields a new unique work name. Unlike the restart in startDownload,
     * downloadedBytes and privateFileName are kept.
     */
    fun retryDownload(id: String): String {
        val existing = store.read(id) ?: throw IllegalArgumentException("Unknown update operation")
        require(existing.state == UpdateDownloadState.RETRYABLE_TRANSFER_FAILURE) {
            "Only a terminal transfer failure can be retried"
        }
        val updated = store.update(id, existing.generation) {
            it.copy(
                generation = it.generation + 1,
                state = UpdateDownloadState.QUEUED,
                failureReason = null,
            )
        } ?: throw IllegalArgumentException("Update operation changed while retrying")
        enqueue(updated, ExistingWorkPolicy.KEEP)
        return id
    }

    fun getRecord(id: String): UpdateDownloadRecord? = store.read(id)

    /**
     * Runs the check and hands back the artifact itself.
     */
    suspend fun revalidateVerifiedArtifact(id: String): VerifiedApk? = withVerifiedArtifact(id) { it }

    /**
     * Returns null when the record is missing or not ARTIFACT_VERIFIED, when the name is not this
     * operation's verified APK, when no runtime is available, or when manifest verification fails.
     */
    suspend fun <T> withVerifiedArtifact(id: String, action: suspend (VerifiedApk) -> T): T? =
        UpdateDownloadOperationLock.withLock(downloadDirectory(appContext), id) {
            withContext(Dispatchers.IO) {
                val record = store.read(id) ?: return@withContext null
                if (record.state != UpdateDownloadState.ARTIFACT_VERIFIED) return@withContext null

                // Without a recorded name, generation 2 gives "<id>.g2.verified.apk".
                val artifactName = record.privateFileName
                    ?: operationVerifiedFile(downloadDirectory(appContext), id, record.generation).name
                // isOperationArtifactName rejects any name with path parts, so the file stays in
                // the download directory.
                if (!isOperationArtifactName(id, artifactName) || !artifactName.endsWith(".verified.apk")) {
                    return@withContext null
                }

                val runtime = updateRuntimeOrNull() ?: return@withContext null
                val identity = runtime.currentIdentity()
                // The stored signed bytes are decoded and checked against the stored digest with
                // the current client identity.
                val envelope = runCatching {
                    VerifiedManifestEnvelope.fromStored(
                        rawBytes = Base64.getDecoder().decode(record.signedManifestBase64),
                        expectedDigest = record.manifestDigest,
                        verifier = runtime.manifestVerifier,
                        identity = identity,
                    )
                }.getOrNull() ?: return@withContext null

                val artifact = runtime.artifactInspector(identity, record.manifestDigest).inspect(
                    file = File(downloadDirectory(appContext), artifactName),
                    manifest = envelope.manifest,
                    installed = runtime.installedIdentity(envelope.manifest.packageName),
                ).let { inspection ->
                    when (inspection) {
                        is ArtifactInspectionResult.ArtifactVerified -> inspection.artifact
                        is ArtifactInspectionResult.Rejected -> {
                            // The rejection is written at the same generation. If the record
                            // changed meanwhile, update writes nothing; either way the call
                            // returns null.
                            store.update(id, record.generation) {
                                it.copy(
                                    state = UpdateDownloadState.ARTIFACT_REJECTED,
                                    failureReason = inspection.reason.name,
                                )
                            }
                            return@withContext null
                        }
                    }
                }
                // The action runs while the operation lock is still held.
                action(artifact)
            }
        }

    /**
     * Polls every 250 ms and emits null while the record is missing. The flow never completes on
     * its own, so it ends only when the collector is cancelled.
     */
    fun observeDownload(id: String): Flow<UpdateDownloadRecord?> = flow {
        while (true) {
            emit(store.read(id))
            delay(250)
        }
    }

    private fun enqueue(
        record: UpdateDownloadRecord,
        policy: ExistingWorkPolicy,
    ) {
        // The worker receives the operation id and generation, needs a connected network, and
        // backs off linearly from 10 seconds.
        val request = OneTimeWorkRequestBuilder<UpdateDownloadWorker>()
            .setInputData(
                Data.Builder()
                    .putString("operation_id", record.operationId)
                    .putLong("operation_generation", record.generation)
                    .build(),
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
            .addTag("welmevex-update-download-${record.operationId}-${record.generation}")
            .build()
        // With KEEP and a name that includes the digest and generation, repeated starts of the
        // same generation do not replace pending work.
        workManager.enqueueUniqueWork(
            updateDownloadWorkName(
                record.packageName,
                record.versionCode,
                record.manifestDigest,
                record.generation,
            ),
            policy,
            request,
        )
    }

    /**
     * Null when the application context is not a provider or its getter throws.
     */
    private fun updateRuntimeOrNull(): UpdateDownloadRuntime? =
        runCatching { (appContext as? UpdateDownloadRuntimeProvider)?.updateDownloadRuntime }.getOrNull()

    companion object {
        // The directory lives under noBackupFilesDir.
        fun downloadDirectory(context: Context): File = File(context.noBackupFilesDir, "update-downloads")
    }
}

/**
 * For example, package "com.example", version 42, digest "d" and generation 2 give
 * "welmevex-update-com.example-42-d-g2".
 */
internal fun updateDownloadWorkName(
    packageName: String,
    versionCode: Long,
    manifestDigest: String,
    generation: Long
): String = "welmevex-update-$packageName-$versionCode-$manifestDigest-g$generation"

internal fun updateDownloadCancellationWorkName(
    operationId: String,
    generation: Long
): String = "welmevex-update-cancel-$operationId-g$generation"

internal fun operationPartialFile(
    directory: File,
    operationId: String,
    generation: Long
): File = File(directory, "$operationId.g$generation.part")

internal fun operationVerifiedFile(
    directory: File,
    operationId: String,
    generation: Long
): File = File(directory, "$operationId.g$generation.verified.apk")

/**
 * Accepts "<id>.part", "<id>.verified.apk", "<id>.gN.part" and "<id>.gN.verified.apk", where N has
 * no leading zero. The id is escaped, so its characters match literally.
 */
internal fun isOperationArtifactName(
    operationId: String,
    name: String
): Boolean {
    if (File(name).name != name) return false
    val pattern = Regex(
        Regex.escape(operationId) +
            "(?:\\.g[1-9][0-9]*)?\\.(?:part|verified\\.apk)"
    )
    return pattern.matches(name)
}

internal fun deleteOperationArtifacts(
    directory: File,
    record: UpdateDownloadRecord
) {
    // The names include the current generation's files, the generation-less names and a valid
    // recorded name. The linked set drops duplicates.
    val names = linkedSetOf(
        operationPartialFile(
            directory,
            record.operationId,
            record.generation
        ).name,
        operationVerifiedFile(
            directory,
            record.operationId,
            record.generation
        ).name,
        "${record.operationId}.part",
        "${record.operationId}.verified.apk"
    )
    record.privateFileName
        ?.takeIf {
            isOperationArtifactName(
                record.operationId,
                it
            )
        }
        ?.let(names::add)
    // Delete results are ignored, so files that are already absent cause no error.
    names.forEach { File(directory, it).delete() }
}

internal fun deleteOperationGenerationArtifacts(
    directory: File,
    operationId: String,
    generation: Long,
    recordedName: String? = null
) {
    val names = linkedSetOf(
        operationPartialFile(
            directory,
            operationId,
            generation
        ).name,
        operationVerifiedFile(
            directory,
            operationId,
            generation
        ).name
    )
    // Generation-less names belong to generation 1 only, so later generations leave them alone.
    if (generation == 1L) {
        names += "$operationId.part"
        names += "$operationId.verified.apk"
    }
    // The recorded name is deleted too when it is one of this operation's artifact names.
    recordedName
        ?.takeIf { isOperationArtifactName(operationId, it) }
        ?.let(names::add)
    names.forEach { File(directory, it).delete() }
}
