/*
 * Long-argument callback with an empty body; the value is ignored.
 */
package com.welmevex.tv.ui.library

object LibraryGridScreenSecondNoOp : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
