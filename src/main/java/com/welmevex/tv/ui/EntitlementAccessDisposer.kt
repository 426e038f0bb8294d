/*
 * Compose disposal result that closes the entitlement access owner once the effect leaves
 * composition or its keys change.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.welmevex.tv.subscription.EntitlementAccessOwner

class EntitlementAccessDisposer(
    private val entitlementAccessOwner: EntitlementAccessOwner,
) : DisposableEffectResult {
    override fun dispose() {
        entitlementAccessOwner.close()
    }
}
