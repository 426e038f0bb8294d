/*
 * Callback that overwrites the favorites focus-anchor state with each anchor it receives, so the
 * last call wins.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableState
import com.welmevex.tv.ui.common.GridFocusAnchor

private class FavoritesAnchorUpdater(
    private val favoritesAnchor: MutableState<GridFocusAnchor>
) : (GridFocusAnchor) -> Unit {
    override fun invoke(it: GridFocusAnchor) {
        favoritesAnchor.value = it
    }
}
