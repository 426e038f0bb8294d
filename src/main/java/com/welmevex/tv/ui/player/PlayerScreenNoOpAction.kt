/*
 * Zero-argument function object whose invocation does nothing and returns Unit.
 */
package com.welmevex.tv.ui.player

import kotlin.jvm.internal.Lambda

internal object PlayerScreenNoOpAction : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = Unit
}
