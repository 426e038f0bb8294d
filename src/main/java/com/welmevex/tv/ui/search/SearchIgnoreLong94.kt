/*
 * Long callback that does nothing with the value it receives.
 */
package com.welmevex.tv.ui.search

private object SearchIgnoreLong94 : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
