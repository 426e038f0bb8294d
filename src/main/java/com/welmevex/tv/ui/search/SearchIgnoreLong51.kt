/*
 * Long callback that ignores its argument and does nothing at all.
 */
package com.welmevex.tv.ui.search

private object SearchIgnoreLong51 : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
