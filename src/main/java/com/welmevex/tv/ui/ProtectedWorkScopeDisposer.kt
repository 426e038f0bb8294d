/*
 * Compose disposal result that closes the protected work scope owner when the effect ends.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.DisposableEffectResult

class ProtectedWorkScopeDisposer(
    private val protectedWorkScopeOwner: ProtectedWorkScopeOwner,
) : DisposableEffectResult {
    override fun dispose() = protectedWorkScopeOwner.close()
}
