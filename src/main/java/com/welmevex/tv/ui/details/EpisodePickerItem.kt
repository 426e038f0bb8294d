/*
 * Renders a series' episode picker as a lazy-list item, reading and writing the chosen season and
 * episode through shared MutableState holders so other parts of the screen see each choice. Every
 * selection updates both states and records the episode in the watch store under the full page
 * URL. Moving up out of the picker tries the watch button's focus requester first, then the
 * description's; a failure of the second is swallowed.
 */
package com.welmevex.tv.ui.details

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.ui.common.EpisodePicker

internal class EpisodePickerItem(
    private val info: SeriesInfo,
    private val episodeWatchStore: EpisodeWatchStore,
    private val pageUrl: String,
    private val selectedSeasonState: MutableState<Int>,
    private val selectedEpisodeState: MutableState<Int>,
    private val watchButtonFocusRequester: FocusRequester,
    private val descriptionFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope) {
        EpisodePicker(
            seasons = info.seasons(),
            episodes = info.episodes,
            currentSeason = selectedSeasonState.value,
            currentEpisode = selectedEpisodeState.value,
            watchedEpisodes = episodeWatchStore.completed(pageUrl.substringBefore('#')),
            onSelect = { season, episode ->
                selectedSeasonState.value = season
                selectedEpisodeState.value = episode
                episodeWatchStore.markSelected(pageUrl, EpisodeId(season, episode))
            },
            onEscapeUp = {
                // Fall back to the description when the watch button can't take focus.
                try {
                    watchButtonFocusRequester.requestFocus()
                } catch (_: Exception) {
                    try {
                        descriptionFocusRequester.requestFocus()
                    } catch (_: Exception) { }
                }
            },
            autoFocusCurrentEpisode = false,
        )
    }
}
