/*
 * Square, icon-only player button for moving to the next episode. A click reports an interaction
 * first and then calls the next-episode callback. The button is enabled only when the series gives
 * a next entry for the current position.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welmevex.tv.data.model.SeriesInfo

private class NextEpisodeItem(private val seriesInfo: SeriesInfo, private val currentSeason: Int, private val currentEpisode: Int, private val onInteraction: () -> Unit, private val onNextEpisode: () -> Unit) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // Only a non-null result from nextOf for the current season and episode enables the
        // button; null leaves it disabled.
        val hasNext = seriesInfo.nextOf(currentSeason, currentEpisode) != null
        PlayerControlButton(onClick = {
                    onInteraction()
                    onNextEpisode()
                }, modifier = Modifier.size(PlayerControlHeight), enabled = hasNext, iconOnly = true) {
        }
    }
}
