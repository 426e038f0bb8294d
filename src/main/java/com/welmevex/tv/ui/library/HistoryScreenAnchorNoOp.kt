/*
 * Focus-anchor callback whose invoke drops the given anchor without effect.
 */
package com.welmevex.tv.ui.library

import com.welmevex.tv.ui.common.GridFocusAnchor

object HistoryScreenAnchorNoOp : (GridFocusAnchor) -> Unit {
    override fun invoke(anchor: GridFocusAnchor) = Unit
}
