package com.welmevex.tv.ui.library

// Content type for grid items; every card shares the same (null) type.
private class LibraryGridItemContentType(
    private val items: List<LibraryCardModel>,
) {
    operator fun invoke(index: Int): Any? {
        // Indexing still throws on an out-of-range index, though every card returns null.
        items[index]
        return null
    }
}
