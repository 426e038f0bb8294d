/*
 * Tracks whether a saved account session can be used and publishes the result as one
 * AccountAccessState through a StateFlow. A validation coroutine asks the repository for the
 * account profile. Login, logout and close calls cancel that coroutine and bump a generation
 * counter, so a late result cannot overwrite newer state. checkSavedSession starts validation at
 * most once per owner, and retry starts it only from TEMPORARILY_UNAVAILABLE. With a null
 * repository, hasSession reads false, so the state stays SIGNED_OUT.
 */
package com.welmevex.tv.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountAccessOwner(
    private val repository: AccountSessionRepository?,
    parentScope: CoroutineScope
) : AutoCloseable {
    /**
     * When the parent context has a Job, this becomes its child, so cancelling the parent stops
     * validation, while close cancels only this subtree.
     */
    private val ownerJob = SupervisorJob(parentScope.coroutineContext[Job])
    private val scope = CoroutineScope(parentScope.coroutineContext + ownerJob)
    /**
     * Starts at CHECKING when a session exists, so observers see a pending check before
     * checkSavedSession runs.
     */
    private val mutableState = MutableStateFlow(initialState())
    private var validationJob: Job? = null
    // Bumped on every new validation or state change so stale results are ignored.
    private var generation = 0L
    /**
     * Never reset, so a second checkSavedSession call does nothing even after the first has
     * finished.
     */
    private var checkRequested = false
    private var closed = false

    val state: StateFlow<AccountAccessState> = mutableState.asStateFlow()

    fun checkSavedSession(onVerified: (AccountProfile) -> Unit = {}) {
        if (closed || checkRequested) return
        checkRequested = true
        validate(onVerified)
    }

    fun retry(onVerified: (AccountProfile) -> Unit = {}) {
        if (closed || mutableState.value != AccountAccessState.TEMPORARILY_UNAVAILABLE) return
        validate(onVerified)
    }

    /**
     * Rereads the repository instead of assuming success, so a login that left no session ends
     * SIGNED_OUT.
     */
    fun loginVerified() {
        if (closed) return
        invalidateValidation()
        mutableState.value = if (hasSession()) {
            AccountAccessState.SIGNED_IN
        } else {
            AccountAccessState.SIGNED_OUT
        }
    }

    fun loginVerificationUnavailable() {
        if (closed) return
        invalidateValidation()
        mutableState.value = if (hasSession()) {
            AccountAccessState.TEMPORARILY_UNAVAILABLE
        } else {
            AccountAccessState.SIGNED_OUT
        }
    }

    fun logoutStarted() {
        if (closed) return
        invalidateValidation()
        mutableState.value = AccountAccessState.SIGNED_OUT
    }

    /**
     * Leaves the state alone while the repository still reports a session.
     */
    fun sessionInvalidated() {
        if (!hasSession()) logoutStarted()
    }

    private fun validate(onVerified: (AccountProfile) -> Unit) {
        // Only one validation runs at a time; a call made meanwhile returns without registering
        // its onVerified callback.
        if (validationJob?.isActive == true) return
        if (!hasSession()) {
            mutableState.value = AccountAccessState.SIGNED_OUT
            return
        }

        // Example: generation is 3, so this attempt is 4; if loginVerified runs during the load,
        // generation becomes 5 and isCurrent(4) drops the result.
        val attemptGeneration = ++generation
        mutableState.value = AccountAccessState.CHECKING
        val job = scope.launch {
            try {
                // Never null here, because hasSession returned true, which requires a repository.
                val profile = requireNotNull(repository).loadAccount()
                if (!isCurrent(attemptGeneration)) return@launch
                // The session may be cleared while the profile loads, so it is checked again.
                if (!hasSession()) {
                    mutableState.value = AccountAccessState.SIGNED_OUT
                    return@launch
                }
                onVerified(profile)
                // onVerified may call back into this owner and bump the generation, so this check
                // keeps SIGNED_IN from overwriting that state.
                if (isCurrent(attemptGeneration)) {
                    mutableState.value = AccountAccessState.SIGNED_IN
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (isCurrent(attemptGeneration)) {
                    mutableState.value = if (hasSession()) {
                        AccountAccessState.TEMPORARILY_UNAVAILABLE
                    } else {
                        AccountAccessState.SIGNED_OUT
                    }
                }
            }
        }
        validationJob = job
    }

    private fun invalidateValidation() {
        // The generation is bumped before cancelling, so a job already past its last suspension
        // point still sees itself as stale.
        generation += 1
        validationJob?.cancel()
        validationJob = null
    }

    private fun isCurrent(attemptGeneration: Long): Boolean {
        return !closed && generation == attemptGeneration
    }

    private fun hasSession(): Boolean {
        // Any exception from the repository counts as no session.
        return runCatching { repository?.hasSession() == true }.getOrDefault(false)
    }

    private fun initialState(): AccountAccessState {
        return if (repository == null) {
            AccountAccessState.SIGNED_OUT
        } else if (hasSession()) {
            AccountAccessState.CHECKING
        } else {
            AccountAccessState.SIGNED_OUT
        }
    }

    /** The same as close(), under the name the composition disposers call. */
    fun dispose() = close()

    /**
     * Runs only once; afterwards every public method returns early and isCurrent is false.
     */
    override fun close() {
        if (closed) return
        closed = true
        invalidateValidation()
        scope.cancel()
    }
}
