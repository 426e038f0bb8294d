/*
 * Adapts a span function that takes the card itself into the index-based span callback a lazy grid
 * expects.
 */
package com.welmevex.tv.ui.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LibraryGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, LibraryCardModel) -> GridItemSpan,
    private val items: List<LibraryCardModel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * items[index] must be in range; scope and index pass through unchanged.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
