/*
 * Owns an account state holder and its coroutine scope, and turns lifecycle signals into polling
 * control. Polling is resumed only while settings are visible, the activity is started and a
 * repository was supplied; any other combination pauses it. After close, both setters are ignored
 * and the owner's scope is cancelled without touching the parent.
 */
package com.welmevex.tv.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class AccountFlowOwner(
    repository: AccountSessionRepository?,
    parentScope: CoroutineScope,
    onLoginVerified: (AccountProfile) -> Unit = {},
    onLoginVerificationUnavailable: () -> Unit = {},
    onLogoutStarted: () -> Unit = {},
    onSessionInvalidated: () -> Unit = {},
    nowMillis: () -> Long = { System.nanoTime() / 1_000_000 }
) : AutoCloseable {
    // Parented to the caller's Job, so cancelling the parent also cancels this owner; supervision
    // keeps one failed child from cancelling its siblings.
    private val ownerJob = SupervisorJob(parentScope.coroutineContext[Job])
    private val scope = CoroutineScope(parentScope.coroutineContext + ownerJob)
    private var settingsVisible = false
    private var activityStarted = false
    private var pollingEnabled = false
    private var closed = false

    val stateHolder = repository?.let {
        AccountStateHolder(
            repository = it,
            scope = scope,
            onLoginVerified = onLoginVerified,
            onLoginVerificationUnavailable = onLoginVerificationUnavailable,
            onLogoutStarted = onLogoutStarted,
            onSessionInvalidated = onSessionInvalidated,
            nowMillis = nowMillis
        )
    }

    fun setSettingsVisible(visible: Boolean) {
        if (closed || settingsVisible == visible) return
        settingsVisible = visible
        syncPolling()
    }

    fun setActivityStarted(started: Boolean) {
        if (closed || activityStarted == started) return
        activityStarted = started
        syncPolling()
    }

    private fun syncPolling() {
        val shouldPoll = settingsVisible && activityStarted && stateHolder != null
        // Only real transitions call resume or pause, so repeated identical signals neither
        // restart nor re-pause polling.
        if (pollingEnabled == shouldPoll) return
        pollingEnabled = shouldPoll
        if (shouldPoll) stateHolder?.resume() else stateHolder?.pause()
    }

    override fun close() {
        if (closed) return
        closed = true
        pollingEnabled = false
        stateHolder?.pause()
        scope.cancel()
    }
}
