/*
 * Publishes two button-row labels for the touch paywall content, each field forwarding to an
 * instance held by its own internal object.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("TestFunctionName")
object ComposableSingletonsTouchPaywallContentKt {
    /** Telegram bot button label (#1). */
    val lambda1: @Composable RowScope.() -> Unit = ComposableSingletonsTouchPaywallContentKt1.lambda1

    /** Back button label (#2). */
    val lambda2: @Composable RowScope.() -> Unit = ComposableSingletonsTouchPaywallContentKt2.lambda2
}
