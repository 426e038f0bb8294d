/*
 * Shows a touch-screen details page for a title: poster, heading with rating, action buttons, a
 * resume hint, an episode picker for series and a description. TouchDetailsContent reads the
 * adaptive layout width and picks one of two arrangements, passing identical arguments to
 * TouchDetailsInformation in both. The season being browsed in the episode list is local state
 * created in TouchDetailsContent and handed down as a MutableIntState. The selected season and
 * episode belong to the caller and change only through onSelectEpisode. The poster shows a
 * placeholder when its URL is blank or the image is loading or has failed.
 */
package com.welmevex.tv.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import coil.compose.SubcomposeAsyncImage

import com.welmevex.tv.R
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinPosterPlaceholder
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.common.KinWatchButton
import com.welmevex.tv.ui.common.RatingBadge
import com.welmevex.tv.ui.common.SeasonSelector
import com.welmevex.tv.ui.common.formatPlaybackTime
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.theme.KinDimensions
import com.welmevex.tv.ui.theme.KinPalette

/**
 * With watchedEpisodes left at its empty default, no episode button gets a watched mark; the
 * selected episode is highlighted only when both selectedSeason and selectedEpisode match it.
 */
@Composable
fun TouchDetailsContent(
    movie: MovieDetails,
    title: String,
    year: Int?,
    rating: Double?,
    seriesInfo: SeriesInfo?,
    selectedSeason: Int,
    selectedEpisode: Int,
    watchedEpisodes: Set<EpisodeId> = emptySet(),
    onSelectEpisode: (Int, Int) -> Unit,
    savedPosition: Long,
    watchProgress: Float?,
    canPlay: Boolean,
    favorite: Boolean,
    onWatch: () -> Unit,
    onFavorite: () -> Unit,
    onBack: () -> Unit,
) {
    val layout = LocalAdaptiveLayout.current
    val dimensions = Kin4ikTheme.dimensions
    val colors = Kin4ikTheme.colors
    // Narrow screens stack the poster above the details; wider ones place them side by side.
    val compact = layout.widthDp < 680f
    // Holds the season the user is browsing, which can differ from selectedSeason. Because
    // seriesInfo?.seasons() and selectedSeason are remember keys, a change in either recreates the
    // state at selectedSeason. For example, browsing season 3 while season 1 is selected, then
    // tapping an episode there, resets the browsed season to 3 once the caller passes
    // selectedSeason = 3. Keys are compared with equals, so a new but equal seasons list keeps the
    // browsed season.
    val seasons = remember(seriesInfo?.seasons(), selectedSeason) { mutableIntStateOf(selectedSeason) }
    // Both sizes keep a 2:3 poster ratio: 164 × 1.5 = 246 and 216 × 1.5 = 324.
    val posterWidth = if (compact) 164.dp else 216.dp
    val posterHeight = if (compact) 246.dp else 324.dp

    // In the compact branch the poster scrolls away with the rest of the column. In the wide
    // branch only the information column scrolls, and the poster stays in place.
    if (compact) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(dimensions.spaceMd),
            verticalArrangement = Arrangement.spacedBy(dimensions.spaceMd),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TouchDetailsPoster(posterWidth, posterHeight, colors, movie, title)
            TouchDetailsInformation(
                dimensions = dimensions,
                year = year,
                colors = colors,
                savedPosition = savedPosition,
                seriesInfo = seriesInfo,
                seasons = seasons,
                movie = movie,
                title = title,
                compact = compact,
                rating = rating,
                onWatch = onWatch,
                canPlay = canPlay,
                watchProgress = watchProgress,
                onFavorite = onFavorite,
                favorite = favorite,
                onBack = onBack,
                selectedSeason = selectedSeason,
                selectedEpisode = selectedEpisode,
                onSelectEpisode = onSelectEpisode,
                watchedEpisodes = watchedEpisodes,
            )
        }
    } else {
        Row(
            modifier = Modifier.fillMaxSize().padding(dimensions.spaceLg),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceLg),
            verticalAlignment = Alignment.Top,
        ) {
            TouchDetailsPoster(posterWidth, posterHeight, colors, movie, title)
            // weight(1f) gives this column all the row width left after the poster and the spaceLg
            // gap, so long content wraps instead of pushing past the screen edge.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TouchDetailsInformation(
                    dimensions = dimensions,
                    year = year,
                    colors = colors,
                    savedPosition = savedPosition,
                    seriesInfo = seriesInfo,
                    seasons = seasons,
                    movie = movie,
                    title = title,
                    compact = compact,
                    rating = rating,
                    onWatch = onWatch,
                    canPlay = canPlay,
                    watchProgress = watchProgress,
                    onFavorite = onFavorite,
                    favorite = favorite,
                    onBack = onBack,
                    selectedSeason = selectedSeason,
                    selectedEpisode = selectedEpisode,
                    onSelectEpisode = onSelectEpisode,
                    watchedEpisodes = watchedEpisodes,
                )
            }
        }
    }
}

@Composable
private fun TouchDetailsPoster(
    width: Dp,
    height: Dp,
    colors: KinPalette,
    movie: MovieDetails,
    title: String,
) {
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(Kin4ikTheme.radii.xl))
            .background(colors.surfaceElevated),
        contentAlignment = Alignment.TopStart,
    ) {
        // isBlank also catches whitespace-only URLs, so those never start an image request.
        if (movie.posterUrl.isBlank()) {
            KinPosterPlaceholder()
        } else {
            // The loading and error slots use the same placeholder as a missing URL, so a failed
            // download looks the same as a title without a poster.
            SubcomposeAsyncImage(
                model = movie.posterUrl,
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                loading = {
                    KinPosterPlaceholder()
                },
                error = {
                    KinPosterPlaceholder()
                },
            )
        }
    }
}

@Composable
private fun TouchDetailsInformation(
    dimensions: KinDimensions,
    year: Int?,
    colors: KinPalette,
    savedPosition: Long,
    seriesInfo: SeriesInfo?,
    seasons: MutableIntState,
    movie: MovieDetails,
    title: String,
    compact: Boolean,
    rating: Double?,
    onWatch: () -> Unit,
    canPlay: Boolean,
    watchProgress: Float?,
    onFavorite: () -> Unit,
    favorite: Boolean,
    onBack: () -> Unit,
    selectedSeason: Int,
    selectedEpisode: Int,
    onSelectEpisode: (Int, Int) -> Unit,
    watchedEpisodes: Set<EpisodeId>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(dimensions.spaceMd),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs),
        ) {
            // weight(1f) lets the title take the remaining width, which keeps the RatingBadge at
            // the end of the row even for long titles.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = if (compact) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineLarge,
                color = colors.textPrimary,
            )
            RatingBadge(rating = rating, large = !compact)
        }
        if (year != null) {
            Text(year.toString(), style = MaterialTheme.typography.bodyMedium, color = colors.textSecondary)
        }
        // Horizontal scrolling keeps the three buttons reachable on narrow screens instead of
        // squeezing or clipping them.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KinWatchButton(
                onClick = onWatch,
                canPlay = canPlay,
                hasResume = savedPosition > 0L,
                progress = watchProgress,
            )
            KinSecondaryButton(onClick = onFavorite, selected = favorite) {
                Text(stringResource(if (favorite) R.string.favorites_remove else R.string.favorites_add))
            }
            KinSecondaryButton(onClick = onBack) {
                Text(stringResource(R.string.back))
            }
        }
        // Uses the same savedPosition > 0L test as hasResume, so the hint appears exactly when the
        // watch button is told there is something to resume.
        if (savedPosition > 0L) {
            Text(
                text = "С ${formatPlaybackTime(savedPosition)}",
                style = MaterialTheme.typography.labelSmall,
                color = colors.textSecondary,
            )
        }
        // The whole episode section is hidden when seriesInfo is null or has no episodes, even if
        // seasons could be listed.
        if (seriesInfo != null && seriesInfo.episodes.isNotEmpty()) {
            Text(stringResource(R.string.details_episodes), style = MaterialTheme.typography.titleSmall, color = colors.textSecondary)
            val seasonList = seriesInfo.seasons()
            // Choosing a season here only changes the local browsing state; it does not call
            // onSelectEpisode, so playback selection stays unchanged until an episode is tapped.
            SeasonSelector(
                seasons = seasonList,
                selectedSeason = seasons.intValue,
                onSelectSeason = { seasons.intValue = it },
            )
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs),
            ) {
                // Lists only the episodes of the browsed season, in the order they appear in
                // seriesInfo.episodes. The list is empty if that season has none. When the browsed
                // season differs from selectedSeason, no button in the row is highlighted.
                seriesInfo.episodes.filter { it.season == seasons.intValue }.forEach { episode ->
                    KinSecondaryButton(
                        onClick = { onSelectEpisode(episode.season, episode.episode) },
                        selected = episode.season == selectedSeason && episode.episode == selectedEpisode,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Серия ${episode.episode}")
                            // The watched mark is decided by building an EpisodeId from the
                            // episode's season and number and checking set membership, so it
                            // relies on EpisodeId equality.
                            if (EpisodeId(episode.season, episode.episode) in watchedEpisodes) {
                                Text("✓", color = colors.focusAccent)
                            }
                        }
                    }
                }
            }
        }
        // The description comes last in both layouts, after the episode section when there is one.
        DescriptionSection(movie.description, title)
    }
}
