/*
 * Index-only key lookup: fetches items[index] and passes both to key.
 */
package com.welmevex.tv.ui.library

internal class LibraryGridItemKeyLookupAlt(
    private val key: (Int, LibraryCardModel) -> Any,
    private val items: List<LibraryCardModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
