/*
 * Stateless function object whose invocation always answers true, granting permission
 * unconditionally.
 */
package com.welmevex.tv.ui.player

internal object AlwaysAllowAction : () -> Boolean {
    override fun invoke(): Boolean = true
}
