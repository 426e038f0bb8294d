/*
 * No-op function object for callbacks that must be supplied but have nothing to do.
 */
package com.welmevex.tv.ui.player

internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
