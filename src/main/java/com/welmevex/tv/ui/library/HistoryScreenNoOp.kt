/*
 * Empty zero-argument callback; calling it has no effect at all.
 */
package com.welmevex.tv.ui.library

object HistoryScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
