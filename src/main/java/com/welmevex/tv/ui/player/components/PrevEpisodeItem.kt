/*
 * Square, icon-only player button for moving to the previous episode. A click reports an
 * interaction first and then calls the previous-episode callback. The button is enabled only when
 * the series gives a previous entry for the current position.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welmevex.tv.data.model.SeriesInfo

private class PrevEpisodeItem(private val seriesInfo: SeriesInfo, private val currentSeason: Int, private val currentEpisode: Int, private val onInteraction: () -> Unit, private val onPrevEpisode: () -> Unit) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // Only a non-null result from prevOf for the current season and episode enables the
        // button; null leaves it disabled.
        val hasPrev = seriesInfo.prevOf(currentSeason, currentEpisode) != null
        PlayerControlButton(onClick = {
                    onInteraction()
                    onPrevEpisode()
                }, modifier = Modifier.size(PlayerControlHeight), enabled = hasPrev, iconOnly = true) {
        }
    }
}
