/*
 * Adapts a key function taking index and card into an index-only lookup over items.
 */
package com.welmevex.tv.ui.library

internal class LibraryGridItemKeyLookup(
    private val key: (Int, LibraryCardModel) -> Any,
    private val items: List<LibraryCardModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
