/*
 * Shows a description clipped to three lines with a button whose click sets the expanded state,
 * which composes a dialog holding the full text in a scrollable column. Dismissing the dialog
 * clears that state and raises a restore flag. A LaunchedEffect watches both flags and, on TV,
 * hands focus back to the opening button. Inside the dialog on TV, the body takes focus once the
 * dialog window is focused, and D-pad Up and Down presses become scroll steps on a scroll state
 * shared by the key handler and verticalScroll.
 */
package com.welmevex.tv.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.theme.Kin4ikTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * Details-page description clipped to three lines, with a button that opens the full text in a
 * dialog.
 */
@Composable
fun DescriptionSection(
    text: String,
    title: String,
    modifier: Modifier = Modifier,
    openerFocusRequester: FocusRequester = remember { FocusRequester() },
) {
    // Blank or whitespace-only text renders nothing at all, not even the heading or the button.
    if (text.isBlank()) return
    val colors = Kin4ikTheme.colors
    val adaptive = LocalAdaptiveLayout.current
    val tv = adaptive.isTv
    // Keyed on text, so a new description resets to collapsed, which also removes an open dialog.
    var expanded by remember(text) { mutableStateOf(false) }
    // Set only by the dialog's dismiss callback and cleared by the effect below once handled; not
    // keyed on text.
    var restoreFocusAfterDismiss by remember { mutableStateOf(false) }
    val windowInfo = LocalWindowInfo.current

    // Restarts whenever either flag changes but acts only when collapsed with a restore pending.
    // For example, a dismiss sets expanded to false and restore to true, so this effect runs past
    // the first check.
    LaunchedEffect(expanded, restoreFocusAfterDismiss) {
        if (expanded || !restoreFocusAfterDismiss) return@LaunchedEffect
        if (!tv) {
            // Off TV no focus is moved; the flag is still cleared so later restarts stay idle.
            restoreFocusAfterDismiss = false
            return@LaunchedEffect
        }
        // After the dialog closes, wait for the window to regain focus and for the next frame
        // before returning focus to the opener.
        snapshotFlow { windowInfo.isWindowFocused }.first { hasFocus -> hasFocus }
        withFrameNanos { }
        openerFocusRequester.requestFocus()
        // Clearing the flag restarts this effect once more, and it then returns at the first
        // check.
        restoreFocusAfterDismiss = false
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = stringResource(R.string.details_description),
            style = MaterialTheme.typography.titleSmall,
            color = colors.textSecondary,
        )
        // The button below is shown whether or not the text actually overflows three lines.
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
            color = colors.textSecondary,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // The effect above uses this requester to return focus here. Callers may pass their own
        // requester to focus the button from outside.
        KinSecondaryButton(
            onClick = { expanded = true },
            modifier = Modifier.focusRequester(openerFocusRequester),
        ) { Text(stringResource(R.string.more_details)) }
    }

    // The dialog's remembered scroll state and focus requester leave composition with it, so
    // reopening starts scrolled to the top.
    if (expanded) {
        FullDescriptionDialog(
            title = title,
            text = text,
            onDismiss = {
                expanded = false
                restoreFocusAfterDismiss = true
            },
        )
    }
}

/**
 * The close button and the dialog's own dismiss request both call the same onDismiss, so either
 * path triggers the focus restore in the caller.
 */
@Composable
private fun FullDescriptionDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit,
) {
    val colors = Kin4ikTheme.colors
    val adaptive = LocalAdaptiveLayout.current
    val tv = adaptive.isTv
    val reduceMotion = Kin4ikTheme.reduceMotion
    val bodyFocusRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val windowInfo = LocalWindowInfo.current
        // Keyed on Unit, so it runs once each time the dialog is composed. Off TV it does nothing,
        // and the body is not focusable there anyway.
        LaunchedEffect(Unit) {
            if (tv) {
                snapshotFlow { windowInfo.isWindowFocused }.first { hasFocus -> hasFocus }
                withFrameNanos { }
                bodyFocusRequester.requestFocus()
            }
        }
        // BoxWithConstraints supplies maxHeight, so the card never grows taller than the padded
        // dialog area.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (tv) 32.dp else 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Width is capped at 760dp and fills narrower screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .background(
                        color = colors.surface,
                        shape = RoundedCornerShape(Kin4ikTheme.radii.xl),
                    )
                    .padding(if (tv) 24.dp else 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    color = colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(16.dp))
                // weight(1f, fill = false) lets long text shrink to the space left between title
                // and button, while short text keeps its natural height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // A key is consumed only when the scroll state can still move in that
                            // direction. Otherwise false is returned and normal focus movement
                            // happens, so Down at the end of the text can reach the close button.
                            val direction = when (event.key) {
                                Key.DirectionDown -> if (scrollState.canScrollForward) 1 else return@onPreviewKeyEvent false
                                Key.DirectionUp -> if (scrollState.canScrollBackward) -1 else return@onPreviewKeyEvent false
                                else -> return@onPreviewKeyEvent false
                            }
                            // The step is 65% of the viewport height in pixels, with 120 as the
                            // smallest base. A 600 px viewport gives 390, and an 80 px viewport
                            // gives 120 × 0.65 = 78. The direction sign makes Up negative.
                            val delta = (scrollState.viewportSize.coerceAtLeast(120) * 0.65f) * direction
                            scope.launch {
                                // With reduce motion on, the scroll jumps instantly instead of
                                // animating. Each key press launches its own scroll coroutine in
                                // the dialog's scope.
                                if (reduceMotion) scrollState.scrollBy(delta) else scrollState.animateScrollBy(delta)
                            }
                            // Returning true stops the focus system from also handling the arrow
                            // key.
                            true
                        }
                        .focusRequester(bodyFocusRequester)
                        .focusable(enabled = tv)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.textPrimary,
                    )
                }
                Spacer(Modifier.height(20.dp))
                KinSecondaryButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.End)
                        .onPreviewKeyEvent { event ->
                            // On TV, Up from the close button moves focus into the scrollable body.
                            if (tv && event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                                bodyFocusRequester.requestFocus()
                                true
                            } else {
                                // Other keys, and every key off TV, pass through to default
                                // handling.
                                false
                            }
                        },
                ) { Text(stringResource(R.string.action_close)) }
            }
        }
    }
}
