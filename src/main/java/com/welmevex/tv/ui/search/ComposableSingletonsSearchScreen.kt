/*
 * Holds one shared composable lambda that runs in a RowScope and renders the localized
 * history-clearing label as a single Text.
 */
package com.welmevex.tv.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.welmevex.tv.R

object `ComposableSingletons$SearchScreenKt` {
    // Content of the "clear history" secondary button.
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.search_history_clear))
    }
}
