/*
 * Exit callback that does nothing, for a root where exiting needs no action.
 */
package com.welmevex.tv.ui

object RootExitNoOp : () -> Unit {
    override fun invoke() = Unit
}
