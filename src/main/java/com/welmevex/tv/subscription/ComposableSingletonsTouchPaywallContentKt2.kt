/*
 * Holds one composable rendering a fixed back label, a separate instance with the same text as the
 * paywall screen's.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

@Suppress("TestFunctionName")
internal object ComposableSingletonsTouchPaywallContentKt2 {
    val lambda2: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }
}
