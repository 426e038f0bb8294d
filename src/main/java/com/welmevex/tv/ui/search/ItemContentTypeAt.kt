/*
 * Maps a list index to the content type of the item at that index, and the index must be within
 * items.
 */
package com.welmevex.tv.ui.search

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
