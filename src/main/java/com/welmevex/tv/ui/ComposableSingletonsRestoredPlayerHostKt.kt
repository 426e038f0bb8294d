/*
 * Holds three composable row-content lambdas, each rendering one Text looked up from string
 * resources during composition, so the labels follow the device locale.
 */
package com.welmevex.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.welmevex.tv.R

/** Содержит стабильные Back/Retry/Back labels восстановленного TV player host. */
internal object ComposableSingletonsRestoredPlayerHostKt {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.back),
        )
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.error_retry),
        )
    }
    /**
     * Same content as lambda_1 but a separate instance, so the two are not equal by reference.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.back),
        )
    }
}
