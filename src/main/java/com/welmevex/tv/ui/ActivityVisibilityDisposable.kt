/*
 * Cleanup returned to a Compose disposable effect. One dispose call marks the app as not visible
 * for update installs, removes the lifecycle observer from its owner and closes the account flow
 * owner.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.welmevex.tv.account.AccountFlowOwner
import com.welmevex.tv.updates.UpdateInstallVisibility

private class ActivityVisibilityDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val accountFlowOwner: AccountFlowOwner
) : DisposableEffectResult {
    override fun dispose() {
        UpdateInstallVisibility.setAppVisible(false)
        lifecycleOwner.lifecycle.removeObserver(observer)
        accountFlowOwner.close()
    }
}
