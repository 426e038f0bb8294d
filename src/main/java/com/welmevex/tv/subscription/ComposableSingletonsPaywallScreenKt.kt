/*
 * Publishes two button-row label lambdas for the paywall screen, each forwarding to an instance
 * kept in its own internal object.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("TestFunctionName")
object ComposableSingletonsPaywallScreenKt {
    /** Backspace key label. */
    val lambda1: @Composable RowScope.() -> Unit = ComposableSingletonsPaywallScreenKt1.lambda1

    /** Back button label. */
    val lambda2: @Composable RowScope.() -> Unit = ComposableSingletonsPaywallScreenKt2.lambda2
}
