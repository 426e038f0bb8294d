/*
 * Runs the in-app update flow for the UI. It fetches a signed manifest and verifies it against the
 * running app's identity, then checks it against a stored replay floor. After that it starts,
 * watches, retries or cancels a download and hands a verified artifact to UpdateInstaller. Each
 * step is published as an UpdateUiSnapshot through one StateFlow on the main dispatcher, while
 * fetching, verification and repository reads run on the IO dispatcher. Shared state is the
 * accepted envelope, the watching job, the recovery timer and the installing flag, plus preference
 * keys for the active operation id and the highest accepted offer. check must produce an envelope
 * before download can start, and watch then tracks that operation until install or continueInstall
 * takes over.
 */
package com.welmevex.tv.updates

import android.app.Activity
import android.content.Context
import com.welmevex.tv.WelmevexApplication
import com.welmevex.tv.updates.download.UpdateDownloadRepository
import com.welmevex.tv.updates.download.UpdateDownloadState
import com.welmevex.tv.updates.security.ManifestCheckResult
import com.welmevex.tv.updates.security.ManifestVerificationException
import com.welmevex.tv.updates.security.UpdateManifestFetchException
import com.welmevex.tv.updates.security.UpdateManifestFetcher
import com.welmevex.tv.updates.security.VerifiedManifestEnvelope
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateController(context: Context) {
    private val app = context.applicationContext as WelmevexApplication
    private val config = app.updateConfiguration
    /**
     * These preferences hold the in-flight operation id and the replay floor, so both survive a
     * process restart; init relies on the stored operation id to resume watching.
     */
    private val prefs = app.getSharedPreferences("welmevex-update-${app.packageName}", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing child job from cancelling the scope and its siblings, and
     * Main.immediate makes every mutableState write happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val repository by lazy { UpdateDownloadRepository(app) }
    /**
     * A getter rather than a stored value, so each use reads app.updateDownloadRuntime afresh.
     */
    private val runtime get() = app.updateDownloadRuntime
    private var watching: Job? = null
    private var recoveryTimer: Job? = null
    /**
     * The pending request the current recoveryTimer was armed for; scheduleRecoveryRefresh
     * compares against it so it does not restart a timer for an unchanged request.
     */
    private var recoveryRequest: Pair<Int, String>? = null
    /**
     * Set only after check accepts an offer; download does nothing without it, and every reset
     * path clears it.
     */
    private var envelope: VerifiedManifestEnvelope? = null
    /**
     * Blocks overlapping install and continueInstall calls, and makes the watch collector skip
     * updates so installer results are not overwritten.
     */
    private var installing = false
    private val mutableState = MutableStateFlow(
        UpdateUiSnapshot(
            if (config.enabled) "Нажмите «Проверить обновления»." else
                "Проверка обновлений пока недоступна. Адрес и ключ выпуска ещё не настроены."
        )
    )
    val state: StateFlow<UpdateUiSnapshot> = mutableState
    val enabled get() = config.enabled

    init {
        if (enabled) {
            // Each install-status change re-runs refreshInstallStatus; the direct call below
            // applies the status already recorded before collection starts.
            scope.launch { UpdateInstallStatus.changes.collect { refreshInstallStatus() } }
            refreshInstallStatus()
            if (!UpdateInstallStatus.lastResultSuccessful(app))
                // A stored operation id is resumed only when the last install did not succeed,
                // because a success clears the flow.
                prefs.getString(KEY_OPERATION, null)?.let { watch(it) }
            // watch assigns watching as soon as it launches, so check runs only when there was no
            // stored operation to resume.
            if (watching == null) check()
        }
    }


    /**
     * Reconciles install status and re-arms the recovery timer, then returns early with no UI
     * change when there is no status message. A success replaces the whole snapshot and forgets
     * the operation and envelope. Otherwise only the install flags are merged, and a pending
     * install turns off both download and install.
     */
    fun refreshInstallStatus() {
        if (!enabled) return

        UpdateInstallStatus.reconcile(app)
        scheduleRecoveryRefresh()
        val message = UpdateInstallStatus.message(app) ?: return
        if (UpdateInstallStatus.lastResultSuccessful(app)) {
            watching?.cancel()
            prefs.edit().remove(KEY_OPERATION).apply()
            envelope = null
            mutableState.value = UpdateUiSnapshot(message)
        } else {
            val current = mutableState.value
            val hasPending = UpdateInstallStatus.hasPending(app)
            val canContinue = UpdateInstallStatus.canContinue(app)
            mutableState.value = current.copy(
                status = message,
                installPending = hasPending,
                canContinueInstall = canContinue,
                canDownload = current.canDownload && !hasPending,
                canInstall = current.record?.state == UpdateDownloadState.ARTIFACT_VERIFIED && !hasPending
            )
        }
    }

    /**
     * Arms a one-shot refresh for a request that is pending but cannot yet be continued. The delay
     * is floored at 100 ms and then padded by 100 ms: a value of 0 or less gives 200 ms, and 5000
     * gives 5100 ms, so the refresh lands after the recovery moment.
     */
    private fun scheduleRecoveryRefresh() {
        val request = UpdateInstallStatus.pendingRequest(app)
        // No request, or one that can already be continued, needs no timer, so any old timer is
        // dropped.
        if (request == null || UpdateInstallStatus.canContinue(app)) {
            recoveryTimer?.cancel()
            recoveryTimer = null
            recoveryRequest = null
            return
        }
        // The same request with a live timer keeps that timer instead of pushing its deadline
        // back.
        if (request == recoveryRequest && recoveryTimer?.isActive == true) return

        recoveryTimer?.cancel()
        recoveryRequest = request
        recoveryTimer = scope.launch {
            delay(
                UpdateInstallStatus.millisUntilManualRecovery(app)
                    .coerceAtLeast(100)
                    .plus(100)
            )
            // The fields are cleared before refreshing, so the nested scheduleRecoveryRefresh can
            // arm a new timer if the request is still not continuable.
            recoveryTimer = null
            recoveryRequest = null
            refreshInstallStatus()
        }
    }
    fun check() {
        // A check is refused while disabled, busy, installing, or while the confirmation policy
        // forbids a new action during a pending install.
        if (!enabled || mutableState.value.busy || installing ||
            !UpdateInstallConfirmationPolicy.canStartNewAction(UpdateInstallStatus.hasPending(app))
        ) return
        // A download that is queued, running, transferred or verified is kept rather than
        // discarded by a new check; a null record state passes through.
        if (mutableState.value.record?.state in setOf(
                UpdateDownloadState.QUEUED, UpdateDownloadState.DOWNLOADING,
                UpdateDownloadState.TRANSFER_COMPLETE, UpdateDownloadState.ARTIFACT_VERIFIED
            )
        ) return
        // The watcher, stored operation and envelope are dropped before fetching, so a stale offer
        // cannot be downloaded during or after the new check.
        watching?.cancel()
        watching = null
        prefs.edit().remove(KEY_OPERATION).apply()
        envelope = null
        scope.launch {
            try {
                mutableState.value = UpdateUiSnapshot("Проверяем обновления…", busy = true)
                val candidate = withContext(Dispatchers.IO) {
                    val bytes = UpdateManifestFetcher().fetchWithFallback(config.manifestUrls)
                    val identity = runtime.currentIdentity()
                    // UpToDate maps to null; UpdateAvailable builds an envelope by verifying the
                    // same bytes again with the same verifier and identity.
                    when (runtime.manifestVerifier.verify(bytes, identity)) {
                        is ManifestCheckResult.UpToDate -> null
                        is ManifestCheckResult.UpdateAvailable ->
                            VerifiedManifestEnvelope.verify(bytes, runtime.manifestVerifier, identity)
                    }
                }
                if (candidate == null) {
                    envelope = null
                    mutableState.value = UpdateUiSnapshot("Установлена актуальная версия приложения.")
                    return@launch
                }
                // An offer the replay floor rejects is blocked even though its signature verified.
                if (!acceptOffer(candidate)) {
                    envelope = null
                    mutableState.value = UpdateUiSnapshot(
                        "Ответ сервера содержит старую или изменённую версию. Обновление заблокировано."
                    )
                    return@launch
                }
                // The previous completed install result is cleared so its message does not replace
                // the new offer's status.
                UpdateInstallStatus.clearCompletedResult(app)
                envelope = candidate
                val manifest = candidate.manifest
                // Only this branch sets canDownload, so download is reachable only after an
                // accepted offer.
                mutableState.value = UpdateUiSnapshot(
                    "Доступна версия ${manifest.versionName} (${manifest.versionCode}). ${manifest.releaseNotes}",
                    available = manifest, totalBytes = manifest.sizeBytes, canDownload = true
                )
            } catch (_: UpdateManifestFetchException) {
                envelope = null
                mutableState.value = UpdateUiSnapshot(
                    "Не удалось получить сведения об обновлении. Проверьте сеть и повторите попытку."
                )
            } catch (_: ManifestVerificationException) {
                envelope = null
                mutableState.value = UpdateUiSnapshot(
                    "Манифест обновления не прошёл проверку подписи или совместимости. Установка заблокирована."
                )
            } catch (_: Exception) {
                envelope = null
                mutableState.value = UpdateUiSnapshot(
                    "Не удалось безопасно проверить обновления. Проверьте подключение и повторите попытку."
                )
            }
        }
    }

    // Rejects offers below the stored floor and persists the offer as the new floor when it differs.
    private fun acceptOffer(candidate: VerifiedManifestEnvelope): Boolean {
        // Missing keys read as -1; a negative issuedAt becomes null, so "never stored" and "no
        // timestamp" look the same to the policy.
        val floor = UpdateOfferFloor(
            prefs.getLong(KEY_HIGHEST_VERSION, -1),
            prefs.getString(KEY_HIGHEST_DIGEST, null),
            prefs.getLong(KEY_HIGHEST_ISSUED_AT, -1).takeIf { it >= 0 },
            prefs.getString(KEY_HIGHEST_ARTIFACT, null)
        )
        if (!UpdateReplayPolicy.accept(candidate.manifest, candidate.manifestDigest, floor)) return false
        // An offer at or below the floor with the same digest is the one already recorded. For
        // example, floor 42 with digest D and candidate 42 with D is accepted without a write,
        // while candidate 43 is written as the new floor.
        if (candidate.manifest.versionCode <= floor.version &&
            candidate.manifestDigest == floor.digest) return true

        val editor = prefs.edit()
            .putLong(KEY_HIGHEST_VERSION, candidate.manifest.versionCode)
            .putString(KEY_HIGHEST_DIGEST, candidate.manifestDigest)
            .putString(KEY_HIGHEST_ARTIFACT, UpdateReplayPolicy.artifactIdentity(candidate.manifest))
        val issuedAt = candidate.manifest.issuedAt
        if (issuedAt == null) editor.remove(KEY_HIGHEST_ISSUED_AT) else editor.putLong(KEY_HIGHEST_ISSUED_AT, issuedAt)
        // commit writes synchronously and returns false on failure, so an offer whose floor could
        // not be saved is rejected.
        return editor.commit()
    }

    fun download() {
        // Needs the envelope that check stored; without it the call does nothing.
        val offer = envelope ?: return
        if (!enabled || mutableState.value.busy ||
            !UpdateInstallConfirmationPolicy.canStartNewAction(UpdateInstallStatus.hasPending(app))
        ) return
        scope.launch {
            try {
                mutableState.value = mutableState.value.copy(
                    status = "Готовим загрузку…", busy = true, canDownload = false
                )
                val id = withContext(Dispatchers.IO) {
                    // The envelope is re-verified against the current runtime identity before the
                    // repository starts the download and returns its operation id.
                    repository.startDownload(offer.reverify(runtime.manifestVerifier, runtime.currentIdentity()))
                }
                // The id is saved before watching starts, so init can resume this download after a
                // restart.
                prefs.edit().putString(KEY_OPERATION, id).apply()
                watch(id)
            } catch (_: Exception) {
                mutableState.value = UpdateUiSnapshot("Загрузку запустить не удалось. Повторите проверку.")
            }
        }
    }

    fun retry() {
        // Retry applies only to a RETRYABLE_TRANSFER_FAILURE record, with nothing busy and no
        // install pending.
        val record = mutableState.value.record ?: return
        if (mutableState.value.busy || UpdateInstallStatus.hasPending(app) ||
            record.state != UpdateDownloadState.RETRYABLE_TRANSFER_FAILURE
        ) return
        // busy is set before launching, so a second tap is ignored by the busy check.
        mutableState.value = mutableState.value.copy(status = "Повторяем загрузку…", busy = true)
        scope.launch {
            try {
                withContext(Dispatchers.IO) { repository.retryDownload(record.operationId) }
                // After a successful retry request, watch restarts the observer, and its snapshots
                // replace this interim state.
                watch(record.operationId)
            } catch (_: Exception) {
                mutableState.value = mutableState.value.copy(status = "Повтор загрузки не удался.", busy = false)
            }
        }
    }

    fun cancel() {
        // Cancel does not check the record's state; it only needs a record, nothing busy and no
        // pending install.
        val record = mutableState.value.record ?: return
        if (mutableState.value.busy || UpdateInstallStatus.hasPending(app)) return
        mutableState.value = mutableState.value.copy(status = "Отменяем загрузку…", busy = true)
        scope.launch {
            try {
                repository.cancelDownload(record.operationId)
                // Only busy is cleared here; if a watch is running, its collector supplies the
                // cancelled status when the repository reports it.
                mutableState.value = mutableState.value.copy(busy = false)
            } catch (_: Exception) {
                mutableState.value = mutableState.value.copy(
                    status = "Не удалось отменить загрузку. Попробуйте ещё раз.", busy = false
                )
            }
        }
    }

    fun install(activity: Activity) {
        val record = mutableState.value.record ?: return
        // Install needs an ARTIFACT_VERIFIED record and no pending install, and the installing
        // flag stops a second call from starting a parallel attempt.
        if (!enabled || installing || UpdateInstallStatus.hasPending(app) ||
            record.state != UpdateDownloadState.ARTIFACT_VERIFIED
        ) return
        installing = true
        scope.launch {
            try {
                mutableState.value = mutableState.value.copy(
                    status = "Проверяем APK перед установкой…", busy = true
                )
                try {
                    val result = UpdateInstaller(activity, repository).install(record.operationId)
                    // While Android confirmation is pending, install is turned off and continue is
                    // offered if allowed.
                    mutableState.value = mutableState.value.copy(
                        status = result,
                        busy = false,
                        installPending = UpdateInstallStatus.hasPending(app),
                        canContinueInstall = UpdateInstallStatus.canContinue(app),
                        canInstall = !UpdateInstallStatus.hasPending(app)
                    )
                } catch (_: Exception) {
                    mutableState.value = mutableState.value.copy(
                        "Установка не запущена: APK или подпись не прошли проверку.",
                        false,
                        canInstall = false
                    )
                }
            } finally {
                // installing is reset in finally, so it is released on failure and on cancellation
                // as well.
                installing = false
            }
        }
    }

    fun continueInstall(activity: Activity) {
        // Continuing applies only when an install is actually pending.
        if (!enabled || installing || !UpdateInstallStatus.hasPending(app)) return
        installing = true
        scope.launch {
            try {
                mutableState.value = mutableState.value.copy(status = "Возобновляем установку…", busy = true)
                try {
                    // The saved operation id is preferred and the record's id is the fallback; if
                    // neither exists, null is passed to continuePending.
                    val operationId = prefs.getString(KEY_OPERATION, null)
                        ?: mutableState.value.record?.operationId
                    val result = UpdateInstaller(activity, repository).continuePending(operationId)
                    val pending = UpdateInstallStatus.hasPending(app)
                    mutableState.value = mutableState.value.copy(
                        status = result,
                        busy = false,
                        installPending = pending,
                        canContinueInstall = UpdateInstallStatus.canContinue(app),
                        canInstall = !pending &&
                            mutableState.value.record?.state == UpdateDownloadState.ARTIFACT_VERIFIED
                    )
                } catch (_: Exception) {
                    mutableState.value = mutableState.value.copy(
                        "Не удалось возобновить установку. Попробуйте ещё раз.",
                        busy = false,
                        installPending = UpdateInstallStatus.hasPending(app),
                        canContinueInstall = UpdateInstallStatus.canContinue(app)
                    )
                }
            } finally {
                installing = false
            }
        }
    }

    /**
     * Replaces any previous watcher. It first re-verifies the stored signed manifest against the
     * current identity and requires its package name and version code to match the record. A
     * missing record, a decode error or a failed verification all give null, which drops the
     * stored operation. Only a manifest that passes is used for the snapshots built from the
     * download flow.
     */
    private fun watch(operationId: String) {
        watching?.cancel()
        watching = scope.launch {
            val manifest = withContext(Dispatchers.IO) {
                val stored = repository.getRecord(operationId) ?: return@withContext null
                runCatching {
                    val signed = Base64.getDecoder().decode(stored.signedManifestBase64)
                    val verified = VerifiedManifestEnvelope.fromStored(
                        signed, stored.manifestDigest, runtime.manifestVerifier, runtime.currentIdentity()
                    ).manifest
                    verified.takeIf {
                        it.packageName == stored.packageName && it.versionCode == stored.versionCode
                    }
                }.getOrNull()
            }
            if (manifest == null) {
                prefs.edit().remove(KEY_OPERATION).apply()
                mutableState.value = UpdateUiSnapshot(
                    "Сохранённая загрузка не прошла проверку. Проверьте обновления заново."
                )
                return@launch
            }
            repository.observeDownload(operationId).collect { record ->
                if (installing || UpdateInstallStatus.lastResultSuccessful(app)) return@collect
                if (record == null) {
                    prefs.edit().remove(KEY_OPERATION).apply()
                    mutableState.value = UpdateUiSnapshot("Загрузка не найдена. Проверьте обновления заново.")
                    // The watcher cancels itself once the record disappears, because there is
                    // nothing left to observe.
                    watching?.cancel()
                    return@collect
                }
                val message = when (record.state) {
                    UpdateDownloadState.QUEUED -> "Ожидаем подключения для загрузки…"
                    UpdateDownloadState.DOWNLOADING ->
                        "Загружено ${record.downloadedBytes / 1024 / 1024} МБ"
                    UpdateDownloadState.TRANSFER_COMPLETE -> "Проверяем загруженный APK…"
                    UpdateDownloadState.ARTIFACT_VERIFIED ->
                        "APK проверен. Для установки потребуется подтверждение Android."
                    UpdateDownloadState.RETRYABLE_TRANSFER_FAILURE ->
                        "Сетевая ошибка. Загрузку можно повторить."
                    UpdateDownloadState.ARTIFACT_REJECTED ->
                        "APK отклонён: версия, подпись или содержимое не соответствуют проверенному выпуску."
                    UpdateDownloadState.CANCELLED -> "Загрузка отменена."
                }
                val pendingMessage = UpdateInstallStatus.message(app)
                val pending = UpdateInstallStatus.hasPending(app)
                mutableState.value = UpdateUiSnapshot(
                    status = if (record.state == UpdateDownloadState.ARTIFACT_VERIFIED && pendingMessage != null)
                        pendingMessage else message,
                    available = manifest, totalBytes = manifest.sizeBytes,
                    record = record, installPending = pending,
                    canContinueInstall = UpdateInstallStatus.canContinue(app),
                    canInstall = record.state == UpdateDownloadState.ARTIFACT_VERIFIED && !pending
                )
            }
        }
    }

    /**
     * Preference keys: one for the active operation and four for the replay floor that acceptOffer
     * reads and writes.
     */
    private companion object {
        const val KEY_OPERATION = "operation"
        const val KEY_HIGHEST_VERSION = "highestVersion"
        const val KEY_HIGHEST_DIGEST = "highestDigest"
        const val KEY_HIGHEST_ISSUED_AT = "highestIssuedAt"
        const val KEY_HIGHEST_ARTIFACT = "highestArtifactIdentity"
    }
}
