/*
 * Shows the localized history-clear confirm label as a TV Material Text, callable only where a
 * RowScope receiver is available.
 */
package com.welmevex.tv.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.welmevex.tv.R

@Composable
internal fun RowScope.HistoryClearConfirmText() {
    Text(stringResource(R.string.history_clear_confirm))
}
