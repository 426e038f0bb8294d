/*
 * Focus-anchor callback that discards every anchor it receives, doing nothing.
 */
package com.welmevex.tv.ui.search

import com.welmevex.tv.ui.common.GridFocusAnchor

private object IgnoreGridFocusAnchor : (GridFocusAnchor) -> Unit {
    override fun invoke(anchor: GridFocusAnchor) = Unit
}
