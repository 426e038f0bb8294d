/*
 * TV-grid counterpart of LibraryGridItemSpan: looks up the card at index and forwards scope, index
 * and card to span.
 */
package com.welmevex.tv.ui.library

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

internal class LibraryTvGridItemSpan(
    private val span: (TvLazyGridItemSpanScope, Int, LibraryCardModel) -> TvGridItemSpan,
    private val items: List<LibraryCardModel>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    /**
     * An out-of-range index throws from items[index].
     */
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan =
        span(scope, index, items[index])
}
