/*
 * Callback taking a Long that discards it and does nothing.
 */
package com.welmevex.tv.ui.library

object LibraryGridScreenFirstNoOp : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
