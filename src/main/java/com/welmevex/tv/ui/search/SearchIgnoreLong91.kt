/*
 * Long callback whose invoke discards the value and returns Unit.
 */
package com.welmevex.tv.ui.search

private object SearchIgnoreLong91 : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
