/*
 * Turns each access update into a single allowed flag and creates or cancels the child scope only
 * when that flag flips; close forces the denied state.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.account.AccountAccessState
import com.welmevex.tv.subscription.EntitlementAccessDecision
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Keeps a child scope for protected work alive only while access is allowed, cancelling it on revocation. */
class ProtectedWorkScopeOwner(
    private val parentScope: CoroutineScope,
) : AutoCloseable {

    private var allowed = false
    private var currentScope: CoroutineScope? = null

    fun updateAccess(
        accountState: AccountAccessState,
        entitlement: EntitlementAccessDecision?,
    ): CoroutineScope? {
        // A null entitlement counts as denied, as does any account state other than SIGNED_IN.
        val nextAllowed = accountState == AccountAccessState.SIGNED_IN &&
            entitlement?.protectedAccessAllowed == true
        if (nextAllowed == allowed) return currentScope

        allowed = nextAllowed
        if (!nextAllowed) {
            currentScope?.cancel()
            currentScope = null
        } else {
            val parentJob = parentScope.coroutineContext[Job]
            // The SupervisorJob is a child of the parent's Job, so cancelling the parent also
            // cancels this scope, while one failing coroutine does not cancel its siblings.
            currentScope = CoroutineScope(
                parentScope.coroutineContext +
                    SupervisorJob(parentJob),
            )
        }
        return currentScope
    }

    override fun close() {
        allowed = false
        currentScope?.cancel()
        currentScope = null
    }
}
