/*
 * Maps a list index to its item's key, and indices outside items throw.
 */
package com.welmevex.tv.ui.search

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
