/*
 * Shows the localized history-clear cancel label as a TV Material Text, callable only from a
 * RowScope such as row content.
 */
package com.welmevex.tv.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.welmevex.tv.R

@Composable
internal fun RowScope.HistoryClearCancelText() {
    Text(stringResource(R.string.history_clear_cancel))
}
