/*
 * Adds one focusable button per season number to a lazy list, and is passed as a LazyListScope
 * content lambda. Items are keyed by season number, so the list must not contain duplicate
 * seasons. Only the item at selectedIndex gets selectedRequester, so requesting focus on it lands
 * on that season. A click reports the season number rather than its position.
 */
package com.welmevex.tv.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.tv.material3.Text

import com.welmevex.tv.ui.theme.KinPalette

@OptIn(ExperimentalComposeUiApi::class)
private class SeasonSelectionItems(
    private val seasons: List<Int>,
    private val selectedIndex: Int,
    private val selectedRequester: FocusRequester,
    private val onSelect: (Int) -> Unit,
    private val colors: KinPalette,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Every item has a null contentType, so all items share one content type.
        scope.items(
            count = seasons.size,
            key = { index -> seasonKeyFunction(index, seasons[index]) },
            contentType = { null },
        ) { index ->
            val season = seasons[index]
            // If selectedIndex is out of range, for example -1, no item is selected and none
            // carries selectedRequester.
            val selected = index == selectedIndex
            val seasonModifier = Modifier
                .fillMaxWidth()
                .then(if (selected) Modifier.focusRequester(selectedRequester) else Modifier)
                .focusProperties {
                    // Keep focus inside the list at its first and last entries
                    if (index == 0) up = FocusRequester.Cancel
                    // With a single season, index 0 is also lastIndex, so both up and down are
                    // cancelled.
                    if (index == seasons.lastIndex) down = FocusRequester.Cancel
                }
            // Remembered per selected value, so the lambda that exposes the selected state to
            // accessibility is rebuilt only when the selection changes.
            val selectionSemantics: SemanticsPropertyReceiver.() -> Unit = remember(selected) {
                { this.selected = selected }
            }
            val accessibilityModifier = seasonModifier.semantics(properties = selectionSemantics)
            // With seasons [1, 3], clicking index 1 calls onSelect(3).
            val onSelectClick = remember(onSelect, season) { { onSelect(season) } }
            KinSecondaryButton(
                onClick = onSelectClick,
                modifier = accessibilityModifier,
                selected = selected,
            ) {
                seasonButtonContent(season, selected, colors)
            }
        }
    }
}

/** The season button's label: primary text for the selected season, secondary for the rest. */
@Composable
private fun seasonButtonContent(season: Int, selected: Boolean, colors: KinPalette) {
    Text("Сезон $season", color = if (selected) colors.textPrimary else colors.textSecondary, maxLines = 1)
}

/**
 * Ignores the index and keys each item by its season number.
 */
private val seasonKeyFunction: (Int, Int) -> Int = { _, season -> season }
