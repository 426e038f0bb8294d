/*
 * Returns card.key for any index, so keys follow cards, not positions.
 */
package com.welmevex.tv.ui.library

internal object LibraryGridKeyOfItemAlt : (Int, LibraryCardModel) -> Any {
    override fun invoke(index: Int, card: LibraryCardModel): Any = card.key
}
