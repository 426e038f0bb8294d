/*
 * Focus-change listener for one grid card that records its key and index as the focus anchor.
 */
package com.welmevex.tv.ui.library

import androidx.compose.ui.focus.FocusState

import com.welmevex.tv.ui.common.GridFocusAnchor

internal class LibraryGridFocusAnchor(
    private val onFocusAnchor: (GridFocusAnchor) -> Unit,
    private val card: LibraryCardModel,
    private val index: Int,
) : (FocusState) -> Unit {
    override fun invoke(focused: FocusState) {
        // Focus loss is ignored, so the last focused card stays anchored.
        if (focused.isFocused) {
            onFocusAnchor(GridFocusAnchor(card.key, index))
        }
    }
}
