/*
 * Shows a season selector above a horizontal row of episode cards, built for navigation by remote.
 * The episodes are filtered to the selected season and sorted by episode number. The selected
 * season, the index of the last focused card and a one-shot initial-focus flag are shared state.
 * The selector and the cards move focus between each other through FocusRequesters. Pressing a
 * card reports its season and episode through onSelect, and each card shows a watched mark and a
 * label based on its release date.
 */
package com.welmevex.tv.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.R
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.model.SeriesEpisodeEntry
import com.welmevex.tv.ui.theme.Kin4ikTheme

import kotlinx.coroutines.launch

/** Days either side of a release date in which an episode is labelled by its distance in days. */
const val NEW_EPISODE_DAYS = 7L

@Composable
fun EpisodePicker(
    seasons: List<Int>,
    episodes: List<SeriesEpisodeEntry>,
    currentSeason: Int,
    currentEpisode: Int,
    watchedEpisodes: Set<EpisodeId> = emptySet(),
    onSelect: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    onEscapeUp: (() -> Unit)? = null,
    autoFocusCurrentEpisode: Boolean = true
) {
    val colors = Kin4ikTheme.colors
    val focus = Kin4ikTheme.focus
    val shape = RoundedCornerShape(Kin4ikTheme.radii.lg)

    // Keyed on seasons and currentSeason, so it resets whenever either changes. For example,
    // seasons [1, 2, 3] with currentSeason 5 gives 1, and an empty seasons list gives 0.
    var selectedSeason by remember(seasons, currentSeason) { mutableIntStateOf(currentSeason.takeIf { it in seasons } ?: seasons.firstOrNull() ?: 0) }

    val list = remember(episodes, selectedSeason) {
        episodes.filter { it.season == selectedSeason }.sortedBy { it.episode }
    }
    // This is the position of the playing episode within the filtered list, and it falls back to 0
    // when that episode is in another season. For example, browsing season 2 while S1E4 plays
    // gives 0.
    val localActive = list.indexOfFirst { it.season == currentSeason && it.episode == currentEpisode }.let { if (it >= 0) it else 0 }

    val listState = rememberLazyListState()
    val seasonFocusRequester = remember { FocusRequester() }
    // Recreated with the list so that requester i always belongs to card i of the current list.
    val episodeFocusRequesters = remember(list) { List(list.size) { FocusRequester() } }
    // Reset to localActive on each season change, so a Down press from the selector lands on the
    // playing episode or the first card.
    var lastEpisodeFocusIndex by remember(selectedSeason) { mutableIntStateOf(localActive) }
    val scope = rememberCoroutineScope()

    // Remembered without keys, so once it turns false it stays false. Later season switches or
    // episode changes then scroll the row but never take focus.
    var pendingInitialEpisodeFocus by remember { mutableStateOf(autoFocusCurrentEpisode) }

    // The row scrolls before focus is requested because a card's FocusRequester is only attached
    // once that card is composed.
    LaunchedEffect(selectedSeason, currentSeason, currentEpisode, list) {
        if (list.isEmpty()) return@LaunchedEffect
        listState.scrollToItem(localActive)
        lastEpisodeFocusIndex = localActive
        if (!pendingInitialEpisodeFocus) return@LaunchedEffect
        // The initial focus is requested only after awaitVisibleIndex returns true. If it does
        // not, the flag stays set and the next run of the effect tries again.
        val ok = awaitVisibleIndex(localActive) { listState.layoutInfo.visibleItemsInfo.map { it.index } }
        if (ok) {
            episodeFocusRequesters[localActive].requestFocus()
            pendingInitialEpisodeFocus = false
        }
    }

    // Callers must pass a non-empty list, because coerceIn on an empty range throws. onFocusDown
    // is null in that case for this reason.
    fun requestEpisodeFocusAt(index: Int) {
        // The season is captured before the coroutine suspends. If the user switches season during
        // the wait, the comparison below fails and focus is not moved into a stale list.
        val targetSeason = selectedSeason
        val targetIndex = index.coerceIn(list.indices)
        scope.launch {
            listState.scrollToItem(targetIndex)
            val visible = awaitVisibleIndex(targetIndex) {
                listState.layoutInfo.visibleItemsInfo.map { it.index }
            }
            if (visible && selectedSeason == targetSeason) {
                // Any failure from requestFocus is dropped, and focus stays where it was.
                try { episodeFocusRequesters[targetIndex].requestFocus() } catch (_: Throwable) {}
            }
        }
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SeasonSelector(
            seasons = seasons,
            selectedSeason = selectedSeason,
            onSelectSeason = { selectedSeason = it },
            modifier = Modifier.fillMaxWidth(),
            onEscapeUp = onEscapeUp,
            onFocusDown = if (list.isEmpty()) null else { { requestEpisodeFocusAt(lastEpisodeFocusIndex) } },
            focusRequester = seasonFocusRequester
        )

        // When the selected season has no episodes, a fixed-height message takes the row's place
        // so the layout height does not jump.
        if (list.isEmpty()) {
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(120.dp), contentAlignment = Alignment.CenterStart) {
                Text("Для этого сезона пока нет серий", color = colors.textSecondary)
            }
        } else {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                state = listState,
                contentPadding = PaddingValues(8.dp),
                reverseLayout = false,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The LazyRow requires unique keys, so the list must not hold two entries with the
                // same season and episode.
                itemsIndexed(
                    list,
                    key = { _, entry -> "${entry.season}:${entry.episode}" }
                ) { index, entry ->
                    val isCurrent = entry.season == currentSeason && entry.episode == currentEpisode
                    val alreadyWatched = EpisodeId(entry.season, entry.episode) in watchedEpisodes
                    
                    // Status label derived from the episode's release date
                    val label = remember(entry) {
                        // The label is remembered per entry, so "today" is read when the card is
                        // first composed, not again while it stays on screen.
                        val b = entry.releaseDate
                        if (b.isNullOrBlank()) return@remember "скоро"
                        try {
                            // Only the first ten characters are parsed, as a yyyy-MM-dd prefix. A
                            // shorter or differently shaped string throws, and the catch below
                            // turns that into the same label as a missing date.
                            val date = java.time.LocalDate.parse(b.substring(0, 10))
                            val diff = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), date)
                            // Dates within seven days either way are shown as a distance, and
                            // anything further out falls to the formatted date. For example, a
                            // release three days ago gives diff -3 and the "ago" branch, while one
                            // ten days ahead gives 10 and the else branch.
                            when {
                                diff == 0L -> "сегодня"
                                diff in 1L..NEW_EPISODE_DAYS -> "через $diff д"
                                diff in (-NEW_EPISODE_DAYS..-1) -> "вышла ${-diff} д назад"
                                else -> "вышла ${date.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yy"))}"
                            }
                        } catch (_: Exception) { "скоро" }
                    }

                    Column(
                        modifier = Modifier
                            .focusRequester(episodeFocusRequesters[index])
                            .onFocusChanged { if (it.isFocused) lastEpisodeFocusIndex = index }
                            .onPreviewKeyEvent {
                                // Up is handled in the preview pass so it jumps straight to the
                                // season selector instead of relying on the default directional
                                // search. The event is consumed only if the focus request
                                // succeeds.
                                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp && seasons.isNotEmpty()) {
                                    return@onPreviewKeyEvent try {
                                        seasonFocusRequester.requestFocus()
                                        true
                                    } catch (_: Throwable) {
                                        false
                                    }
                                }
                                false
                            }
                            .defaultColorFocus(
                                colors = colors,
                                shape = shape,
                                container = if (alreadyWatched) colors.accentSoft else if (isCurrent) colors.accentSoft else colors.surface,
                                border = if (isCurrent) focus.activeBorder else null,
                                onClick = { onSelect(entry.season, entry.episode) }
                            )
                            .semantics {
                                // Accessibility services see the playing episode as selected, and
                                // each card is described by its season and episode numbers.
                                selected = isCurrent
                                contentDescription = "Сезон ${entry.season}, серия ${entry.episode}"
                            }
                            .fillMaxSize()
                            .padding(12.dp),
                        verticalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = "Серия ${entry.episode}",
                            color = colors.textPrimary,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Blank or missing titles are skipped rather than drawn as an empty line.
                        val title = entry.title?.takeIf { it.isNotBlank() }
                        if (title != null) {
                            Text(text = title, color = colors.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                        }
                        // Status / watched indicator
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            if (alreadyWatched) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_check),
                                    contentDescription = "Просмотрено",
                                    modifier = Modifier.size(14.dp),
                                    tint = colors.focusAccent
                                )
                            }
                            Text(
                                text = label,
                                color = if (isCurrent || alreadyWatched) colors.focusAccent else colors.textSecondary,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }
}
