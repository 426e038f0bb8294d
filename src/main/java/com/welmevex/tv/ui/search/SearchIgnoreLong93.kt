/*
 * No-op Long consumer; any value passed in is simply ignored.
 */
package com.welmevex.tv.ui.search

private object SearchIgnoreLong93 : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
