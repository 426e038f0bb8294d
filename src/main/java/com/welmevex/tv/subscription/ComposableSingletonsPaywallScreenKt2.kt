/*
 * Holds one composable rendering a fixed back label, built once and reused by every reader.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

@Suppress("TestFunctionName")
internal object ComposableSingletonsPaywallScreenKt2 {
    val lambda2: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }
}
