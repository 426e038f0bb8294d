/*
 * Stores a grid focus anchor in the search anchor state by delegating to setSearchAnchor with the
 * held state holder.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableState

import com.welmevex.tv.ui.common.GridFocusAnchor

internal class SearchAnchorSetter(
    private val searchAnchorDelegate: MutableState<GridFocusAnchor>,
) : (GridFocusAnchor) -> Unit {
    override fun invoke(anchor: GridFocusAnchor) = setSearchAnchor(searchAnchorDelegate, anchor)
}
