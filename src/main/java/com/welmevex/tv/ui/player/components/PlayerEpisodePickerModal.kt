/*
 * Shows a full-screen modal over the player where the viewer can pick another episode of the
 * series or close the modal. The caller owns visibility, because both exit paths call onDismiss
 * rather than hiding anything here. Each path calls onInteraction first. The season list and the
 * episodes come from seriesInfo. The current season, current episode and watched set go unchanged
 * to the shared EpisodePicker.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.ui.common.EpisodePicker
import com.welmevex.tv.ui.common.tvAccentButtonColors
import com.welmevex.tv.ui.common.tvButtonScale
import com.welmevex.tv.ui.common.tvButtonShape
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * Holds no state of its own. watchedEpisodes defaults to empty, so when the caller omits it the
 * picker receives no watched episodes.
 */
@Composable
internal fun PlayerEpisodePickerModal(
    seriesInfo: SeriesInfo,
    currentSeason: Int,
    currentEpisode: Int,
    watchedEpisodes: Set<EpisodeId> = emptySet(),
    onSelectEpisode: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
    onInteraction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Full-screen dimmed scrim with the picker panel centered on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.65f)),
        contentAlignment = Alignment.Center,
    ) {
        // Width modifiers apply in order: fillMaxWidth(0.9f) limits the panel to 90% of the
        // available width, wrapContentWidth lets it shrink to its content, and widthIn caps it at
        // 1100 dp. For example, on a 1920 dp-wide screen the limit is min(1728, 1100) = 1100 dp,
        // while on 1000 dp it is 900 dp.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .wrapContentWidth()
                .widthIn(max = 1100.dp)
                .background(Kin4ikTheme.colors.surface, RoundedCornerShape(20.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title is held to one line and ellipsized, so a long translated string cannot
            // wrap and take vertical space from the picker.
            Text(
                text = stringResource(R.string.player_episodes),
                style = MaterialTheme.typography.titleLarge,
                color = Kin4ikTheme.colors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(bottom = 16.dp),
            )
            // The modal is dismissed before onSelectEpisode runs, so the episode switch happens
            // with the picker already closed. Browsing the picker leaves it open.
            EpisodePicker(
                seasons = seriesInfo.seasons(),
                episodes = seriesInfo.episodes,
                currentSeason = currentSeason,
                currentEpisode = currentEpisode,
                watchedEpisodes = watchedEpisodes,
                onSelect = { season, episode ->
                    onInteraction()
                    onDismiss()
                    onSelectEpisode(season, episode)
                },
            )
            Spacer(Modifier.height(16.dp))
            // Close runs the same onInteraction then onDismiss pair as selecting an episode, but
            // never calls onSelectEpisode, so no episode is chosen.
            Button(
                onClick = {
                    onInteraction()
                    onDismiss()
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                scale = tvButtonScale(focusedScale = 1.05f),
                shape = tvButtonShape(radiusDp = 14f),
                colors = tvAccentButtonColors(),
            ) {
                // The label uses onAccent to stand out against the accent colors from
                // tvAccentButtonColors.
                Text(
                    stringResource(R.string.action_close),
                    fontWeight = FontWeight.SemiBold,
                    color = Kin4ikTheme.colors.onAccent,
                )
            }
        }
    }
}
