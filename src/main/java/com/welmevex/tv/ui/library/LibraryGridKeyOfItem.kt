/*
 * Key function that ignores the index and returns the card's own key.
 */
package com.welmevex.tv.ui.library

internal object LibraryGridKeyOfItem : (Int, LibraryCardModel) -> Any {
    override fun invoke(index: Int, card: LibraryCardModel): Any = card.key
}
