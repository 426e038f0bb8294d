/*
 * Turns a span function that takes the item into the grid's (scope, index) form by looking up
 * items[index]. An index outside items throws.
 */
package com.welmevex.tv.ui.search

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

import com.welmevex.tv.data.model.Movie

internal class SearchItemSpan(
    private val span: (TvLazyGridItemSpanScope, Int, Any) -> TvGridItemSpan,
    private val items: List<Movie>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan =
        span(scope, index, items[index])
}
