/*
 * Compose disposal result that closes the focused movie prefetcher when one was supplied.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.welmevex.tv.ui.details.FocusedMoviePrefetcher

class FocusedDetailsPrefetchDisposer(
    private val focusedDetailsPrefetcher: FocusedMoviePrefetcher?,
) : DisposableEffectResult {
    /**
     * With a null prefetcher the elvis yields Unit, so disposal then does nothing.
     */
    override fun dispose() = focusedDetailsPrefetcher?.close() ?: Unit
}
