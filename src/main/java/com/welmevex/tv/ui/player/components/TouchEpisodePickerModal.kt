/*
 * Shows a dimmed full-screen sheet for picking a season and episode of a series by touch. The only
 * local state is the season being browsed. It starts at currentSeason and resets when info or
 * currentSeason changes. Tapping a season button changes that state, which re-filters the episode
 * row. Tapping an episode card reports its season and episode through onSelect, and the cancel
 * button calls onDismiss. The sheet has no visibility state of its own, so the caller decides what
 * happens after either callback.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.theme.Kin4ikTheme
@Composable
fun TouchEpisodePickerModal(
    info: SeriesInfo,
    currentSeason: Int,
    currentEpisode: Int,
    watchedEpisodes: Set<EpisodeId> = emptySet(),
    onSelect: (Int, Int) -> Unit,
    onDismiss: () -> Unit
) {
    val dimensions = Kin4ikTheme.dimensions
    val colors = Kin4ikTheme.colors
    // Keyed on info and currentSeason, so a new series or a new current season discards the
    // browsed choice and starts from currentSeason again. Otherwise the choice survives
    // recompositions. If currentSeason is not among info.seasons(), no season button is selected
    // and the episode row lists whatever episodes carry that number, possibly none.
    var season by remember(info, currentSeason) { mutableIntStateOf(currentSeason) }

    // BoxWithConstraints exposes maxHeight after the safe-drawing insets are applied, and the
    // sheet below uses it as its height cap.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(colors.background.copy(alpha = 0.88f))
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Center
    ) {
        // The sheet takes 95% of the available width but never more than 690 dp. Its height is
        // capped at the inset-reduced height, and taller content scrolls instead of overflowing.
        // Because verticalScroll comes before background and padding, the rounded surface and its
        // padding scroll together with the content.
        Column(
            Modifier
                .fillMaxWidth(0.95f)
                .widthIn(max = 690.dp)
                .heightIn(max = maxHeight)
                .verticalScroll(rememberScrollState())
                .background(colors.surface, RoundedCornerShape(Kin4ikTheme.radii.lg))
                .padding(dimensions.spaceMd),
            verticalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
        ) {
            androidx.tv.material3.Text(
                text = "Сезоны и серии",
                color = colors.textPrimary,
                style = androidx.tv.material3.MaterialTheme.typography.titleLarge
            )

            // The season and episode rows each keep their own horizontal scroll state, so
            // scrolling one does not move the other.
            val seasonScroll = rememberScrollState()
            Row(
                Modifier.fillMaxWidth().horizontalScroll(seasonScroll),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping a season only changes the local season; nothing reaches the caller until
                // an episode is tapped. The button whose number equals season is drawn as
                // selected.
                info.seasons().forEach { item ->
                    KinSecondaryButton(
                        onClick = { season = item },
                        selected = season == item,
                        content = {
                            androidx.tv.material3.Text("Сезон $item")
                        }
                    )
                }
            }

            val episodeScroll = rememberScrollState()
            Row(
                Modifier.fillMaxWidth().horizontalScroll(episodeScroll),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm),
                verticalAlignment = Alignment.Top
            ) {
                // Episodes are filtered by the browsed season, not by currentSeason, and are
                // sorted by episode number whatever their order in info.episodes.
                info.episodes
                    .filter { it.season == season }
                    .sortedBy { it.episode }
                    .forEach { item ->
                        val isCurrent = item.season == currentSeason && item.episode == currentEpisode
                        // Watched state is looked up with an EpisodeId built from the item's own
                        // season and episode; the default empty set marks nothing as watched.
                        val isWatched = watchedEpisodes.contains(EpisodeId(season = item.season, episode = item.episode))
                        KinSecondaryButton(
                            onClick = { onSelect(item.season, item.episode) },
                            modifier = Modifier.width(210.dp),
                            selected = isCurrent,
                            content = {
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // A fixed 174 by 94 dp frame with a gradient backdrop, which
                                    // shows behind the image while it loads.
                                    Box(
                                        Modifier
                                            .width(174.dp)
                                            .height(94.dp)
                                            .background(
                                                Brush.linearGradient(
                                                    listOf(colors.surfaceElevated, colors.background)
                                                ),
                                                RoundedCornerShape(8.dp)
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        val thumb = item.thumbnailUrl
                                        // Null and blank URLs both fall back to the number
                                        // placeholder. For example, episode 7 shows 07, while 123
                                        // stays 123 because padStart only pads shorter strings.
                                        if (!thumb.isNullOrBlank()) {
                                            AsyncImage(
                                                model = thumb,
                                                contentDescription = null,
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop
                                            )
                                        } else {
                                            // Number-only placeholder when there is no thumbnail.
                                            androidx.tv.material3.Text(
                                                item.episode.toString().padStart(2, '0'),
                                                color = colors.textSecondary,
                                                style = androidx.tv.material3.MaterialTheme.typography.headlineLarge
                                            )
                                        }
                                    }
                                    // A null or blank title falls back to a label built from the
                                    // episode number.
                                    androidx.tv.material3.Text(
                                        item.title?.takeIf { it.isNotBlank() } ?: "Серия ${item.episode}",
                                        color = colors.textPrimary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // The status line checks current plus watched first, then
                                    // current, then watched, and otherwise shows the duration in
                                    // minutes. With none of these and no duration it shows an
                                    // empty string.
                                    androidx.tv.material3.Text(
                                        when {
                                            isCurrent && isWatched -> "Сейчас · ✓ Просмотрено"
                                            isCurrent -> "Сейчас"
                                            isWatched -> "✓ Просмотрено"
                                            else -> item.durationMinutes?.let { "$it мин" }.orEmpty()
                                        },
                                        color = if (isCurrent || isWatched) colors.focusAccent else colors.textSecondary,
                                        style = androidx.tv.material3.MaterialTheme.typography.labelSmall,
                                        maxLines = 1
                                    )
                                }
                            }
                        )
                    }
            }

            // Cancel only calls onDismiss; the browsed season is not reported.
            KinSecondaryButton(
                onClick = onDismiss,
                content = {
                    androidx.tv.material3.Text("Отмена")
                }
            )
        }
    }
}

private val touchEpisodePickerBackLabel: @Composable RowScope.() -> Unit = { Text("Назад") }
