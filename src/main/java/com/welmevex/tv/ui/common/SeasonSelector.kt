/*
 * Renders a season picker for a TV screen: an empty list draws nothing, up to four seasons appear
 * as a scrollable row of buttons, and more collapse into one trigger button that opens a dialog
 * listing every season. The season shown as current comes from the caller's value. Selection is
 * reported through onSelectSeason, and up/down key presses can be handed back to the caller. One
 * FocusRequester, the caller's or a local one, marks the focus target: the current season's button
 * in the row or the trigger button. After the dialog closes, a keyed effect returns focus to the
 * trigger.
 */
package com.welmevex.tv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.ui.theme.Kin4ikTheme
import kotlinx.coroutines.flow.first

@Composable
fun SeasonSelector(
    seasons: List<Int>,
    selectedSeason: Int,
    onSelectSeason: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onEscapeUp: (() -> Unit)? = null,
    onFocusDown: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null
) {
    if (seasons.isEmpty()) return

    // Remembered so the fallback requester keeps its identity across recompositions when the
    // caller passes none.
    val fallbackFocusRequester = remember { FocusRequester() }
    val resolvedFocusRequester = focusRequester ?: fallbackFocusRequester
    // A selectedSeason missing from the list gives indexOf -1, clamped to 0: seasons [1, 2, 3]
    // with selectedSeason 5 resolve to index 0, so season 1 is highlighted.
    val selectedSeasonIndex = seasons.indexOf(selectedSeason).coerceAtLeast(0)
    val resolvedSelectedSeason = seasons[selectedSeasonIndex]
    var isMenuOpen by remember { mutableStateOf(false) }
    // Set only by dismissMenu and cleared by the effect below, so focus is restored once per close
    // rather than on every recomposition.
    var restoreTriggerFocus by remember { mutableStateOf(false) }
    val windowInfo = LocalWindowInfo.current
    // After the dialog closes, wait for the window to regain focus before focusing the trigger again.
    LaunchedEffect(isMenuOpen, restoreTriggerFocus) {
        if (!isMenuOpen && restoreTriggerFocus) {
            // The dialog has its own window, so the main window regains focus only after it is
            // gone; suspending until then stops the request from being lost.
            snapshotFlow { windowInfo.isWindowFocused }.first { it }
            // Waiting one frame lets the trigger be laid out and attached before focus is
            // requested.
            withFrameNanos { }
            // requestFocus throws if the requester is not attached to any node, so a failure is
            // swallowed rather than crashing the effect.
            runCatching { resolvedFocusRequester.requestFocus() }
            restoreTriggerFocus = false
        }
    }

    // Preview handling runs before the buttons see the event. Up and Down are consumed only when
    // the matching callback exists; otherwise they fall through to normal focus movement.
    val keyModifier = modifier.onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) {
            // Key-up and other event types are never consumed, so only the press triggers a
            // callback.
            false
        } else {
            when {
                event.key == Key.DirectionUp && onEscapeUp != null -> {
                    onEscapeUp()
                    true
                }
                event.key == Key.DirectionDown && onFocusDown != null -> {
                    onFocusDown()
                    true
                }
                else -> false
            }
        }
    }

    // A few seasons are shown as a row of buttons; more open a selection dialog.
    if (seasons.size <= 4) {
        Row(
            modifier = keyModifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            seasons.forEach { season ->
                KinSecondaryButton(
                    onClick = { onSelectSeason(season) },
                    modifier = Modifier
                        .then(
                            if (season == resolvedSelectedSeason) {
                                // Only the button matching the resolved season gets the requester,
                                // so a caller's focus request lands on the current season.
                                Modifier.focusRequester(resolvedFocusRequester)
                            } else {
                                Modifier
                            }
                        )
                        .semantics { selected = season == resolvedSelectedSeason },
                    selected = season == resolvedSelectedSeason
                ) {
                    Text("Сезон $season", maxLines = 1)
                }
            }
        }
    } else {
        Row(
            modifier = keyModifier.padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The single trigger always carries the requester and is always drawn as selected,
            // because it stands for the current season.
            KinSecondaryButton(
                onClick = { isMenuOpen = true },
                modifier = Modifier
                    .focusRequester(resolvedFocusRequester)
                    .semantics {
                        // Gives screen readers both the current season and the button's action,
                        // since the arrow glyph alone says nothing.
                        contentDescription = "Сезон $resolvedSelectedSeason. Выбрать сезон"
                    },
                selected = true
            ) {
                Text("Сезон $resolvedSelectedSeason", maxLines = 1)
                Text("▾", modifier = Modifier.padding(start = 8.dp))
            }
        }
    }

    if (isMenuOpen) {
        // Shared by dismissal and selection so both paths close the menu and schedule focus
        // restoration the same way.
        val dismissMenu = {
            isMenuOpen = false
            restoreTriggerFocus = true
        }
        // Selection closes the dialog first and then reports the season, so the caller's callback
        // runs with the menu already marked closed.
        SeasonSelectionDialog(
            seasons = seasons,
            selectedIndex = selectedSeasonIndex,
            onDismiss = dismissMenu,
            onSelect = { season ->
                dismissMenu()
                onSelectSeason(season)
            }
        )
    }
}

/**
 * Shows every season in a scrollable list inside a fixed-width dialog and focuses the entry at
 * selectedIndex once the dialog window has focus. Choosing an entry calls onSelect, and back or
 * outside dismissal calls onDismiss.
 */
@Composable
private fun SeasonSelectionDialog(
    seasons: List<Int>,
    selectedIndex: Int,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit
) {
    val colors = Kin4ikTheme.colors
    val dialogShape = RoundedCornerShape(Kin4ikTheme.radii.lg)
    val configuration = LocalConfiguration.current
    // Screen height minus 64dp, kept between 120dp and 360dp: a 540dp screen gives 476dp, capped
    // to 360dp; a 150dp screen gives 86dp, raised to 120dp.
    val dialogHeight = minOf(360.dp, (configuration.screenHeightDp.dp - 64.dp).coerceAtLeast(120.dp))
    // Turning off the platform default width lets the 320dp width below take effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
        val itemFocusRequester = remember { FocusRequester() }
        val windowInfo = LocalWindowInfo.current
        // Bring the selected season into view and focus it once the dialog window is focused.
        LaunchedEffect(seasons, selectedIndex) {
            // Lazy items exist only once composed, so the selected row is scrolled into view
            // before its requester can be attached.
            listState.scrollToItem(selectedIndex)
            snapshotFlow { windowInfo.isWindowFocused }.first { it }
            withFrameNanos { }
            runCatching { itemFocusRequester.requestFocus() }
        }
        Column(
            modifier = Modifier
                .width(320.dp)
                .heightIn(max = dialogHeight)
                .background(colors.surface, dialogShape)
                .border(1.dp, colors.outline, dialogShape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Выберите сезон", style = MaterialTheme.typography.titleMedium, color = colors.textPrimary)
            // A weight with fill false lets the list shrink to its content while capping it at the
            // space left under the title within dialogHeight.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(6.dp)
            ) {
                // The requester is matched by index, not season value, so only one row receives it
                // even if a season number repeats.
                itemsIndexed(seasons) { index, season ->
                    KinSecondaryButton(
                        onClick = { onSelect(season) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (index == selectedIndex) {
                                    Modifier.focusRequester(itemFocusRequester)
                                } else {
                                    Modifier
                                }
                            ),
                        selected = index == selectedIndex
                    ) {
                        Text("Сезон $season", color = colors.textPrimary, maxLines = 1)
                    }
                }
            }
        }
    }
}
