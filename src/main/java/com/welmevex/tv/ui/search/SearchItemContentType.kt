package com.welmevex.tv.ui.search

import com.welmevex.tv.data.model.Movie

/**
 * Every item in range gets the same null content type.
 */
internal class SearchItemContentType(private val items: List<Movie>) : (Int) -> Any? {
    // The item is read for its index check only; no content type is set.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
