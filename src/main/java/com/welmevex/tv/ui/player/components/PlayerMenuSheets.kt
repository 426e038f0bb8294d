/*
 * Renders the player's side menu for settings, quality, audio and translation as a right-aligned
 * panel over a dark gradient. The composable turns the active menu and the caller's state into a
 * list of label, selected-flag and action entries, adds a Back entry at the end, and draws them as
 * buttons in a scrolling column. Choices leave only through the callbacks: leaf choices call their
 * select callback and then onDismiss, while settings rows open a sub-menu or toggle scale mode. On
 * TV, one focus requester per entry drives initial focus and wrap-around D-pad navigation, and
 * each click or wrap also calls onInteraction.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.stream.QualityProfile
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.player.ActiveMenu
import com.welmevex.tv.ui.player.WsAudioSource
import com.welmevex.tv.ui.player.isQualityAutoSelected

/**
 * Draws nothing for NONE or EPISODES. For any other menu value outside the four handled below,
 * only the Back row and an empty title appear.
 */
@Composable
fun PlayerMenuSheets(
    activeMenu: ActiveMenu,
    qualityProfiles: List<QualityProfile>,
    effectiveSelectedProfile: QualityProfile?,
    currentQuality: Int,
    selectedQualityProfile: QualityProfile?,
    wsSources: List<WsAudioSource>,
    currentAudioLabel: String?,
    wsCurrentLabel: String,
    availableTranslations: List<TranslationOption>,
    selectedTranslation: TranslationOption?,
    scaleModeLabel: String,
    onToggleScaleMode: () -> Unit,
    onSelectQuality: (QualityProfile?) -> Unit,
    onSelectAudio: (WsAudioSource) -> Unit,
    onSelectTranslation: (TranslationOption) -> Unit,
    onOpenSubMenu: (ActiveMenu) -> Unit,
    onDismiss: () -> Unit,
    onInteraction: () -> Unit,
    modifier: Modifier = Modifier
) {
    if (activeMenu == ActiveMenu.NONE || activeMenu == ActiveMenu.EPISODES) return

    val layout = LocalAdaptiveLayout.current
    val isTv = layout.isTv

    // The Auto row's check mark comes from this helper, not from whether effectiveSelectedProfile
    // is null.
    val isAutoSelected = isQualityAutoSelected(selectedQualityProfile, currentQuality, qualityProfiles)
    val menuEntries = when (activeMenu) {
        ActiveMenu.SETTINGS -> buildList {
            // Each settings row shows its current value after a colon, falling back to the auto
            // string when nothing is chosen. Each action is remembered and keyed on its callback,
            // so the lambda keeps its identity while the callback is unchanged.
            add(MenuEntry("${stringResource(R.string.player_quality)}: ${effectiveSelectedProfile?.label ?: stringResource(R.string.player_quality_auto)}", false, remember(onOpenSubMenu) { { onOpenSubMenu(ActiveMenu.QUALITY) } }))
            // The translation row appears only when there is at least one translation to pick.
            if (availableTranslations.isNotEmpty()) {
                add(MenuEntry("${stringResource(R.string.player_translation)}: ${selectedTranslation?.name ?: stringResource(R.string.player_translation_auto)}", false, remember(onOpenSubMenu) { { onOpenSubMenu(ActiveMenu.TRANSLATION) } }))
            }
            // The audio row needs two or more sources. With zero or one source there is nothing to
            // switch, so the row is hidden.
            if (wsSources.size > 1) {
                add(MenuEntry("${stringResource(R.string.player_audio)}: ${currentAudioLabel ?: wsCurrentLabel}", false, remember(onOpenSubMenu) { { onOpenSubMenu(ActiveMenu.AUDIO) } }))
            }
            // Scale mode toggles in place without onDismiss, so the sheet stays open and the label
            // updates on the next composition.
            add(MenuEntry("${stringResource(R.string.player_scale)}: $scaleModeLabel", false, remember(onToggleScaleMode) { { onToggleScaleMode() } }))
        }
        ActiveMenu.QUALITY -> buildList {
            // Passing null to onSelectQuality stands for Auto, and the sheet closes afterwards.
            add(MenuEntry(stringResource(R.string.player_quality_auto), isAutoSelected, remember(onSelectQuality, onDismiss) { { onSelectQuality(null); onDismiss() } }))
            // Profiles are matched by height alone. If the effective profile is 720 and the list
            // is 1080, 720, 480, only the 720 row is checked. Two profiles with equal height would
            // both be checked.
            qualityProfiles.forEach { option ->
                add(MenuEntry(option.label, effectiveSelectedProfile?.height == option.height, remember(onSelectQuality, option, onDismiss) { { onSelectQuality(option); onDismiss() } }))
            }
        }
        // Audio rows match by label against currentAudioLabel, or wsCurrentLabel when that is
        // null. This lambda is not remembered, so a new one is built on every composition.
        ActiveMenu.AUDIO -> wsSources.map { source ->
            MenuEntry(source.label, source.label == (currentAudioLabel ?: wsCurrentLabel)) {
                onSelectAudio(source); onDismiss()
            }
        }
        ActiveMenu.TRANSLATION -> buildList {
            availableTranslations.forEach { option ->
                // Match by id when the selection has one, otherwise by name
                val selected = selectedTranslation?.let {
                    (it.id == option.id && it.id != null) || (it.id == null && it.name == option.name)
                } == true
                // Example of the match rule: a selection with id 5 checks only the option with id
                // 5, even if the names differ. A selection with a null id and name "A" checks
                // every option named "A".
                add(MenuEntry(option.name, selected, remember(onSelectTranslation, option, onDismiss) { { onSelectTranslation(option); onDismiss() } }))
            }
        }
        else -> emptyList()
    }

    // Back is always the last entry and is never selected, so it gets focus only when no other
    // entry is selected.
    val backEntry = MenuEntry(stringResource(R.string.back), false, remember(onDismiss) { { onDismiss() } })
    val allEntries = menuEntries + backEntry

    // Requesters are keyed on the entry count alone. The list is rebuilt whenever the count
    // changes, which keeps focusRequesters[index] in range below.
    val focusRequesters = remember(allEntries.size) { List(allEntries.size) { FocusRequester() } }
    // On TV, focus the selected entry (or the first one) when the menu opens
    LaunchedEffect(activeMenu, allEntries.size) {
        if (!isTv) return@LaunchedEffect
        // indexOfFirst returns -1 when nothing is selected, and this falls back to 0. For example,
        // with Auto selected in QUALITY the target is 0. With the second profile selected the
        // target is 2, because Auto takes index 0.
        val target = allEntries.indexOfFirst { it.selected }.takeIf { it >= 0 } ?: 0
        // Any exception from requestFocus, such as when the requester is not yet attached, is
        // ignored. The effect then ends without moving focus.
        try { focusRequesters.getOrNull(target)?.requestFocus() } catch (_: Exception) {}
    }
    // Only touch layouts pad for the safe-drawing insets. On TV the panel spans the full screen.
    val screenModifier = if (!isTv) Modifier.windowInsetsPadding(WindowInsets.safeDrawing) else Modifier

    Box(
        modifier = modifier.fillMaxSize().then(screenModifier).background(
                Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.25f),
                        Color.Black.copy(alpha = 0.80f)
                    )
                )
            ),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The panel width is clamped to 340 to 440 dp on TV. On other devices it fills the width
        // up to 440 dp.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(min = if (isTv) 340.dp else 0.dp, max = 440.dp)
                .then(if (!isTv) Modifier.fillMaxWidth() else Modifier)
                .padding(horizontal = if (isTv) 24.dp else 8.dp, vertical = if (isTv) 32.dp else 8.dp)
                .background(Color(0xEB1A1A1A), RoundedCornerShape(24.dp))
                .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(24.dp))
                .padding(if (isTv) 24.dp else 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The title repeats the current value. For audio, a blank label falls back to the
            // plain audio string, so the title never ends in an empty value.
            val menuTitle = when (activeMenu) {
                ActiveMenu.SETTINGS -> "Параметры воспроизведения"
                ActiveMenu.QUALITY -> "${stringResource(R.string.player_quality)}: ${effectiveSelectedProfile?.label ?: stringResource(R.string.player_quality_auto)}"
                ActiveMenu.TRANSLATION -> "${stringResource(R.string.player_translation)}: ${selectedTranslation?.name ?: stringResource(R.string.player_translation_auto)}"
                ActiveMenu.AUDIO -> "${stringResource(R.string.player_audio)}: ${(currentAudioLabel ?: wsCurrentLabel).ifBlank { stringResource(R.string.player_audio) }}"
                else -> ""
            }

            Text(
                text = menuTitle,
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp),
                maxLines = if (isTv) 1 else 2,
                overflow = TextOverflow.Ellipsis
            )
            // weight(1f) gives the list the height left below the title, so long lists scroll
            // inside the panel instead of pushing it off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                allEntries.forEachIndexed { index, entry ->
                    // On TV, focus wraps around between the last and the first entry
                    val focusModifier = if (isTv) {
                        // Only KeyDown is handled. Returning false lets the default focus search
                        // move between inner entries. Only the edges are intercepted, and those
                        // return true so the default move is suppressed.
                        Modifier.focusRequester(focusRequesters[index]).onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            when (ev.key) {
                                Key.DirectionDown -> {
                                    if (index == allEntries.lastIndex) {
                                        // From the last entry, Down jumps to the first.
                                        // onInteraction is called before focus moves.
                                        onInteraction(); focusRequesters[0].requestFocus(); true
                                    } else false
                                }
                                Key.DirectionUp -> {
                                    if (index == 0) {
                                        // From the first entry, Up jumps to Back, which is always
                                        // the last entry.
                                        onInteraction(); focusRequesters[allEntries.lastIndex].requestFocus(); true
                                    } else false
                                }
                                else -> false
                            }
                        }
                    } else Modifier

                    KinSecondaryButton(
                        modifier = Modifier.fillMaxWidth().then(focusModifier),
                        selected = entry.selected,
                        onClick = remember(onInteraction, entry) { { onInteraction(); entry.onSelect() } }
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = if (isTv) Modifier else Modifier.fillMaxWidth()
                        ) {
                            // Only the selected row gets the check icon. Unselected rows start
                            // directly with text, so their labels are not indented.
                            if (entry.selected) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_check),
                                    contentDescription = null,
                                    tint = Color.White,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                            // Off TV, weight(1f) lets the label take the width left after the icon
                            // and wrap to three lines. On TV it stays one line and is ellipsized.
                            Text(
                                text = entry.label,
                                modifier = if (isTv) Modifier else Modifier.weight(1f),
                                maxLines = if (isTv) 1 else 3,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One menu row. Its data-class equality covers the label, the selected flag and the identity of
 * onSelect, and that equality is what the remember keys rely on.
 */
private data class MenuEntry(
    val label: String,
    val selected: Boolean,
    val onSelect: () -> Unit
)
