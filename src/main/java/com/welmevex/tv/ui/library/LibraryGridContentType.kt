/*
 * Content-type lookup; indexing items throws for an out-of-range index, otherwise it returns null.
 */
package com.welmevex.tv.ui.library

internal class LibraryGridContentType(
    private val items: List<LibraryCardModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
