/*
 * Maps a list index to its item, then to that item's content type.
 */
package com.welmevex.tv.ui.details

private class ItemContentTypeAtOther(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
