/*
 * Holds the single composable that renders the backspace glyph as a button label.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

@Suppress("TestFunctionName")
internal object ComposableSingletonsPaywallScreenKt1 {
    val lambda1: @Composable RowScope.() -> Unit = {
        Text("⌫")
    }
}
