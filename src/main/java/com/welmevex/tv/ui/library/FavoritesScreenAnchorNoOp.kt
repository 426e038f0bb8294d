/*
 * Focus-anchor callback that discards each anchor passed to it.
 */
package com.welmevex.tv.ui.library

import com.welmevex.tv.ui.common.GridFocusAnchor

object FavoritesScreenAnchorNoOp : (GridFocusAnchor) -> Unit {
    override fun invoke(anchor: GridFocusAnchor) = Unit
}
