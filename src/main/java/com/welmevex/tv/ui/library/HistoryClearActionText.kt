/*
 * Shows the localized history-clear action label as a TV Material Text; the RowScope receiver
 * means callers must be inside row content.
 */
package com.welmevex.tv.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.welmevex.tv.R

@Composable
internal fun RowScope.HistoryClearActionText() {
    Text(stringResource(R.string.history_clear_action))
}
