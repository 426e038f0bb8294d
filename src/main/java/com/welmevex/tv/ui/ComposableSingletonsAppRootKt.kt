/*
 * Holds two composable row-content lambdas as object properties, so every read returns the same
 * instance.
 */
package com.welmevex.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.tv.material3.Text

/** Содержит стабильные подписи кнопок диалога выхода. */
internal object ComposableSingletonsAppRootKt {
    /**
     * The RowScope receiver means this can only be invoked inside a Row-like slot; fillMaxWidth
     * plus centered alignment keeps the label centered in that slot.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u041d\u0435\u0442",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
    /**
     * Same layout as lambda_1 with a different literal label.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0414\u0430, \u0432\u044b\u0439\u0442\u0438",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}
