/*
 * Keeps subscription entitlement state in a StateFlow and updates it from repository loads
 * launched in a supervised scope of its own. refresh starts at most one load at a time, marks the
 * state as refreshing, then publishes a VERIFIED snapshot, an UNAVAILABLE state with a classified
 * failure, or the signed-out state when the session has gone. setForeground runs a fixed-delay
 * loop that calls refresh while foreground. sessionUnavailable and close cancel both jobs, and
 * currentDecision evaluates access from the stored snapshot against the elapsed clock.
 */
package com.welmevex.tv.subscription

import android.os.SystemClock
import com.welmevex.tv.account.AccountApiContractException
import com.welmevex.tv.account.AccountApiException
import com.welmevex.tv.account.AccountEntitlements
import com.welmevex.tv.account.AccountSessionRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns subscription entitlement state and its refresh requests.
 * No refresh timer runs until foreground observation begins.
 */
class EntitlementAccessOwner(
    private val repository: AccountSessionRepository?,
    parentScope: CoroutineScope,
    private val nowElapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val refreshIntervalMs: Long = DEFAULT_REFRESH_INTERVAL_MS,
    private val invalidationDelegate: () -> Unit = {},
) : AutoCloseable {
    // A child of the parent's Job, so cancelling the parent stops this owner, while close cancels
    // only this owner's scope.
    private val ownerJob: CompletableJob = SupervisorJob(parentScope.coroutineContext[Job])
    private val scope = CoroutineScope(parentScope.coroutineContext + ownerJob)
    private val mutableState = MutableStateFlow(initialState())
    private var requestJob: Job? = null
    private var foregroundJob: Job? = null
    private var foreground = false
    private var closed = false

    val state: StateFlow<EntitlementAccessOwnerState> = mutableState.asStateFlow()

    init {
        // A zero or negative interval would let the foreground loop call refresh with no pause
        // between calls.
        require(refreshIntervalMs > 0L)
    }

    fun refresh() {
        // A call made while a load is still active is dropped, so retry during a load does
        // nothing.
        if (closed || requestJob?.isActive == true) return
        if (!hasSession()) {
            sessionUnavailable()
            return
        }
        // copy keeps the previous verification and entitlements, so observers still see the last
        // snapshot while the load runs.
        mutableState.value = mutableState.value.copy(isRefreshing = true)
        requestJob = scope.launch {
            try {
                val loaded: AccountEntitlements = requireNotNull(repository).loadEntitlements()
                // The session can end while the load is in flight, and this check keeps its
                // entitlements from being published. After close the result is discarded.
                if (closed || !hasSession()) {
                    if (!closed) sessionUnavailable()
                } else mutableState.value = EntitlementAccessOwnerState(
                    verification = EntitlementVerification.VERIFIED,
                    entitlements = loaded,
                    receivedElapsedMs = nowElapsedMs(),
                )
            } catch (throwable: CancellationException) {
                // Rethrown so the job ends as cancelled instead of being recorded as UNAVAILABLE
                // by the general catch below.
                throw throwable
            } catch (failure: Exception) {
                if (closed) return@launch
                // A 401 means signed out only if hasSession also reports no session. A 401 while a
                // session still exists falls through and is classified as SESSION.
                val unauthenticated =
                    (failure as? AccountApiException)?.status == 401 && !hasSession()
                if (unauthenticated) {
                    sessionUnavailable()
                    // Callback failures are swallowed; the signed-out state is already set.
                    runCatching { invalidationDelegate() }
                    return@launch
                }
                // Earlier entitlements and receivedElapsedMs are kept, so currentDecision still
                // evaluates the last good snapshot. errorStatus is null for non-API exceptions.
                mutableState.value = mutableState.value.copy(
                    verification = EntitlementVerification.UNAVAILABLE,
                    errorStatus = (failure as? AccountApiException)?.status,
                    failure = failure.classifyFailure(),
                    isRefreshing = false,
                )
            }
        }
    }

    fun retry() = refresh()

    /** Idempotent; a single fixed-delay loop exists only while foreground. */
    fun setForeground(started: Boolean) {
        if (closed || foreground == started) return
        foreground = started
        if (!started) {
            foregroundJob?.cancel()
            foregroundJob = null
            return
        }
        // Refreshes at once, then the loop waits before each later refresh. With 60000 ms that is
        // about 0 s, 60 s and 120 s, each skipped if a load is still active.
        refresh()
        foregroundJob = scope.launch {
            while (foreground && !closed) {
                delay(refreshIntervalMs)
                if (foreground && !closed) refresh()
            }
        }
    }

    /** Cancels pending requests and the refresh loop and resets to the signed-out state. */
    fun sessionUnavailable() {
        requestJob?.cancel()
        requestJob = null
        // Cleared so that a later setForeground(true) restarts the loop instead of returning
        // early.
        foreground = false
        foregroundJob?.cancel()
        foregroundJob = null
        // Replaces the whole state and drops the entitlements, so currentDecision returns null
        // afterwards.
        mutableState.value = EntitlementAccessOwnerState(EntitlementVerification.SIGNED_OUT)
    }

    /** Evaluates access from the current snapshot, or null when none has been received. */
    fun currentDecision(): EntitlementAccessDecision? = mutableState.value.let { state ->
        val snapshot = state.entitlements
        val received = state.receivedElapsedMs
        if (snapshot == null || received == null) null
        else EntitlementAccessPolicy.evaluate(snapshot, received, nowElapsedMs())
    }

    // A null repository or a throwing hasSession counts as no session, which is why requireNotNull
    // in refresh holds.
    private fun hasSession(): Boolean =
        runCatching { repository?.hasSession() == true }.getOrDefault(false)

    private fun initialState() =
        if (hasSession()) EntitlementAccessOwnerState(EntitlementVerification.CHECKING)
        else EntitlementAccessOwnerState(EntitlementVerification.SIGNED_OUT)

    // Branches are tried in order. For example, status 503 gives SERVICE_UNAVAILABLE, while 400
    // matches nothing and gives UNKNOWN.
    private fun Exception.classifyFailure(): EntitlementAccessFailure = when {
        this is AccountApiContractException -> EntitlementAccessFailure.INCOMPATIBLE_SERVER
        this is AccountApiException && status == 404 -> EntitlementAccessFailure.INCOMPATIBLE_SERVER
        this is AccountApiException && status == 403 -> EntitlementAccessFailure.FORBIDDEN
        this is AccountApiException && status == 401 -> EntitlementAccessFailure.SESSION
        this is AccountApiException && status >= 500 -> EntitlementAccessFailure.SERVICE_UNAVAILABLE
        this is IOException -> EntitlementAccessFailure.NETWORK
        else -> EntitlementAccessFailure.UNKNOWN
    }

    /** The same as close(), under the name the composition disposers call. */
    fun dispose() = close()

    override fun close() {
        if (closed) return
        // Set before the jobs are cancelled, so a running load that checks closed discards its
        // result.
        closed = true
        requestJob?.cancel()
        foregroundJob?.cancel()
        // Cancels the owner job and every child left in it, but not the parent scope.
        scope.cancel()
    }

    companion object {
        const val DEFAULT_REFRESH_INTERVAL_MS = 60_000L
    }
}
