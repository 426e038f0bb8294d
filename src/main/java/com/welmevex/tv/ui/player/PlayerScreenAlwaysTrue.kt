/*
 * Zero-argument function object whose invocation always returns true.
 */
package com.welmevex.tv.ui.player

import kotlin.jvm.internal.Lambda

internal object PlayerScreenAlwaysTrue : Lambda<Boolean>(0), Function0<Boolean> {
    override fun invoke() = true
}
