/*
 * Drives the account screen's state through a code-based login, the loaded profile and the device
 * list, and publishes it as a StateFlow. Every repository call goes through runOperation, which
 * cancels the running job before launching the next, so one operation runs at a time and its
 * errors become UI messages. start requests a challenge and enters a polling loop that counts down
 * to expiry. pause cancels the loop but keeps deadline and nextPoll, so resume continues the same
 * countdown.
 */
package com.welmevex.tv.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The default clock derives milliseconds from System.nanoTime, which is monotonic, so wall-clock
 * changes do not shift the challenge deadline.
 */
class AccountStateHolder(
    private val repository: AccountSessionRepository,
    private val scope: CoroutineScope,
    private val onLoginVerified: (AccountProfile) -> Unit = {},
    private val onLoginVerificationUnavailable: () -> Unit = {},
    private val onLogoutStarted: () -> Unit = {},
    private val onSessionInvalidated: () -> Unit = {},
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    private val mutable = MutableStateFlow(AccountUiState())
    val state: StateFlow<AccountUiState> = mutable.asStateFlow()
    // The single in-flight coroutine; runOperation replaces it and pause cancels it.
    private var operation: Job? = null
    // Challenge expiry and next poll time in nowMillis units, both zero after
    // clearChallengeSchedule; they survive pause so a resumed loop keeps the original countdown.
    private var deadline = 0L
    private var nextPoll = 0L
    // Consumed by the next resume, which then fetches only devices instead of reloading the
    // profile.
    private var verifiedProfileForNextResume = false

    fun resume() {
        if (mutable.value.challenge != null) poll() else if (verifiedProfileForNextResume) {
            verifiedProfileForNextResume = false
            loadDevices()
        }
        else reload()
    }

    fun pause() {
        operation?.cancel()
        operation = null
    }

    fun seedVerifiedProfile(profile: AccountProfile) {
        // Without a session the seed is ignored, so the next resume does a full reload.
        if (!repository.hasSession()) return
        verifiedProfileForNextResume = true
        mutable.value = AccountUiState(profile = profile)
    }

    fun reload() = runOperation {
        if (!repository.hasSession()) { mutable.value = AccountUiState(); return@runOperation }
        val profile = repository.loadAccount()
        val devices = repository.devices()
        mutable.value = AccountUiState(profile = profile, devices = devices)
    }

    private fun loadDevices() = runOperation {
        // The state is read after runOperation marked it loading, so isLoading is cleared
        // explicitly while the seeded profile is kept.
        val current = mutable.value
        val devices = repository.devices()
        mutable.value = current.copy(devices = devices, isLoading = false)
    }

    fun start(name: String) = runOperation {
        val challenge = repository.startLogin(name)
        // expiresIn is in seconds, so 300 puts the deadline 300000 ms ahead; setting nextPoll to
        // now makes the first loop pass poll at once.
        deadline = nowMillis() + challenge.expiresIn * 1_000L
        nextPoll = nowMillis()
        mutable.value = AccountUiState(challenge = challenge, secondsRemaining = challenge.expiresIn)
        pollLoop()
    }

    fun cancel() = runOperation {
        // Read before the reset drops it, so the server-side cancel still gets the device code.
        val challenge = mutable.value.challenge
        clearChallengeSchedule()
        mutable.value = AccountUiState()
        if (challenge != null) repository.cancelLogin(challenge.deviceCode)
    }

    fun logout() {
        // Callback errors are swallowed so logout proceeds, and loading shows before the job
        // starts.
        runCatching { onLogoutStarted() }
        clearChallengeSchedule()
        mutable.value = AccountUiState(isLoading = true)
        runOperation {
            // finally clears the state even when logout fails; the error then reaches
            // runOperation's handler.
            try { repository.logout() } finally { clearChallengeSchedule(); mutable.value = AccountUiState() }
        }
    }

    fun revoke(id: String) = runOperation {
        repository.revokeDevice(id)
        // Revoking this device can end the session, so the holder reports invalidation and clears
        // state instead of reloading.
        if (!repository.hasSession()) {
            runCatching { onSessionInvalidated() }
            mutable.value = AccountUiState()
            return@runOperation
        }
        val profile = repository.loadAccount()
        val devices = repository.devices()
        mutable.value = AccountUiState(profile = profile, devices = devices)
    }

    private fun poll() = runOperation { pollLoop() }

    private suspend fun pollLoop() {
        val challenge = mutable.value.challenge ?: return
        while (currentCoroutineContext().isActive) {
            // Seconds left, rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2, and the value
            // reaches 0 only at or past the deadline.
            val remaining = ((deadline - nowMillis() + 999) / 1_000).toInt().coerceAtLeast(0)
            if (remaining == 0) {
                clearChallengeSchedule()
                mutable.value = AccountUiState(message = "Код истёк. Создайте новый запрос входа.")
                return
            }
            mutable.value = mutable.value.copy(isLoading = false, secondsRemaining = remaining)
            if (nowMillis() >= nextPoll) {
                // The next poll is scheduled from before the request, so a slow response does not
                // lengthen the interval.
                nextPoll = nowMillis() + challenge.interval * 1_000L
                try {
                    val result = repository.pollLogin(challenge.deviceCode)
                    when (result.status) {
                        "authorized" -> {
                            clearChallengeSchedule()
                            // The challenge is gone from here on, so a failure is rethrown to
                            // runOperation by the catch below instead of being shown in the
                            // polling state.
                            mutable.value = AccountUiState(isLoading = true)
                            val verifiedProfile = try {
                                repository.loadAccount()
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                // The caller learns verification failed, then the error still
                                // propagates.
                                runCatching { onLoginVerificationUnavailable() }
                                throw error
                            }
                            onLoginVerified(verifiedProfile)
                            val devices = repository.devices()
                            mutable.value = AccountUiState(
                                profile = verifiedProfile,
                                devices = devices
                            )
                            return
                        }
                        "pending" -> mutable.value = mutable.value.copy(message = null)
                        else -> {
                            clearChallengeSchedule()
                            mutable.value = AccountUiState(
                                message = if (result.status == "denied") "Вход отклонён." else "Запрос завершён. Создайте новый QR."
                            )
                            return
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Once the challenge has been consumed, runOperation handles the error.
                    if (mutable.value.challenge == null) throw error
                    // Rate limited: postpone the next poll instead of showing an error.
                    if (error is AccountApiException && error.status == 429) nextPoll += 5_000L
                    else mutable.value = mutable.value.copy(isLoading = false, message = message(error))
                    if (mutable.value.challenge == null) return
                }
            }
            // The loop ticks each second to refresh the countdown; requests go out only when
            // nextPoll is reached.
            delay(1_000)
        }
    }

    private fun clearChallengeSchedule() { deadline = 0L; nextPoll = 0L }

    private fun runOperation(action: suspend () -> Unit) {
        pause()
        operation = scope.launch {
            mutable.value = mutable.value.copy(isLoading = true, message = null)
            try {
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // With no session and no pending challenge the whole state, profile included, is
                // replaced by the message; otherwise existing fields are kept.
                if (!repository.hasSession()) runCatching { onSessionInvalidated() }
                mutable.value = if (!repository.hasSession() && mutable.value.challenge == null) {
                    AccountUiState(message = message(error))
                } else {
                    mutable.value.copy(isLoading = false, message = message(error))
                }
            }
        }
    }

    private fun message(error: Exception) = when {
        // device_limit is checked before status 401, so it wins when both match; any other error
        // gets the generic connection message.
        error is AccountApiException && error.code == "device_limit" -> "Достигнут лимит устройств. Отключите одно в аккаунте."
        error is AccountApiException && error.status == 401 -> "Нужно снова войти в аккаунт."
        else -> "Не удалось связаться с сервером. Попробуйте ещё раз."
    }
}
