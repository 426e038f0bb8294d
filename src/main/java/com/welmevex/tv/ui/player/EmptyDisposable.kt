/*
 * Compose disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.welmevex.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
