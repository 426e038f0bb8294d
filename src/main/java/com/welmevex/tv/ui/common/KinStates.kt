/*
 * Provides shared error, empty and loading layouts. The error and empty states both delegate to
 * KinStateMessage and differ only in title colour and in how their optional actions map onto one
 * action button; loading just centres the indicator.
 */
package com.welmevex.tv.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * A failure with its retry action (labelled [actionLabel], else "Повторить") and an optional back
 * action. The retry comes first, so a focus requester in [modifier] lands on it.
 */
@Composable
fun KinErrorState(
    message: String? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    onRetry: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    actionLabel: String? = null,
) {
    // onRetry wins over onAction when both are set. The label falls back to the error_retry
    // string, but without a callback no button appears.
    KinStateMessage(
        title = title,
        message = message,
        titleColor = Kin4ikTheme.colors.error,
        actionLabel = actionLabel ?: stringResource(R.string.error_retry),
        onAction = onRetry ?: onAction,
        onBack = onBack,
        modifier = modifier,
    )
}

/** Nothing to show, with an optional action (e.g. open the catalog, retry). */
@Composable
fun KinEmptyState(
    message: String? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    primaryAction: String? = null,
    onPrimaryAction: (() -> Unit)? = null,
) {
    // actionText and onAction win over primaryAction and onPrimaryAction, and the two pairs can be
    // mixed. For example, actionText with only onPrimaryAction still shows a button, while a
    // callback with no text at all shows none.
    KinStateMessage(
        title = title,
        message = message,
        titleColor = Kin4ikTheme.colors.textPrimary,
        actionLabel = actionText ?: primaryAction,
        onAction = onAction ?: onPrimaryAction,
        onBack = null,
        modifier = modifier,
    )
}

/** The loading indicator centred in the space it is given. */
@Composable
fun KinLoadingState(message: String, modifier: Modifier = Modifier) {
    // fillMaxWidth makes the centring horizontal across the full width; vertical centring depends
    // on a height given through modifier.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Kin4ikLoadingIndicator(message = message)
    }
}

/**
 * Blank titles and messages are skipped. The message turns primary-coloured when it stands alone,
 * and the button row is emitted only when an action or back callback exists.
 */
@Composable
private fun KinStateMessage(
    title: String?,
    message: String?,
    titleColor: Color,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    onBack: (() -> Unit)?,
    modifier: Modifier,
) {
    val colors = Kin4ikTheme.colors
    val dimensions = Kin4ikTheme.dimensions
    Column(
        modifier = modifier.fillMaxWidth().padding(dimensions.spaceLg),
        verticalArrangement = Arrangement.spacedBy(dimensions.spaceSm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!title.isNullOrBlank()) {
            Text(title, color = titleColor, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        }
        if (!message.isNullOrBlank()) {
            Text(
                message,
                modifier = Modifier.widthIn(max = 560.dp),
                color = if (title.isNullOrBlank()) colors.textPrimary else colors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        if (onAction != null || onBack != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)) {
                // The action button needs both a callback and a label, so a label-less callback
                // leaves an empty slot in the row.
                if (onAction != null && actionLabel != null) {
                    KinPrimaryButton(onClick = onAction) { Text(actionLabel) }
                }
                // The back button comes after the action, so focus entering the row lands on the
                // action first.
                if (onBack != null) {
                    KinSecondaryButton(onClick = onBack) { Text(stringResource(R.string.back)) }
                }
            }
        }
    }
}
