/*
 * Grid key provider that passes each index and its movie to key.
 */
package com.welmevex.tv.ui.search

import com.welmevex.tv.data.model.Movie

internal class SearchItemKey(private val key: (Int, Any) -> Any, private val items: List<Movie>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
