/*
 * Pairs an "enter" trace with a "dispose" trace for one target, shaped as a DisposableEffect body;
 * both calls reach FocusTrace hooks that do nothing.
 */
package com.welmevex.tv.ui.focus

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class TraceCompositionEffect(private val target: String) :
    (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        FocusTrace.composition(target, "enter")
        // The dispose trace runs only when this result is disposed, not at enter.
        return object : DisposableEffectResult {
            override fun dispose() {
                FocusTrace.composition(target, "dispose")
            }
        }
    }
}
