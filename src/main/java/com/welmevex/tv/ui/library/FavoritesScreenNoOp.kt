/*
 * Zero-argument callback with an empty body; invoking it changes nothing.
 */
package com.welmevex.tv.ui.library

object FavoritesScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
