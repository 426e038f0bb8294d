/*
 * Cleanup for a disposable effect: when the effect is disposed, it closes the version policy
 * controller.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.welmevex.tv.versioncontrol.VersionPolicyController

private class VersionPolicyDisposable(
    private val versionPolicyController: VersionPolicyController
) : DisposableEffectResult {
    override fun dispose() {
        versionPolicyController.close()
    }
}
