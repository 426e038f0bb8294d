/*
 * Deferred action that switches to the given entry's season and episode through the holder's
 * authorized switch, using the captured base.
 */
package com.welmevex.tv.ui.player

import com.welmevex.tv.data.model.SeriesEpisodeEntry

internal class SwitchEpisodeAction(
    private val holder: PlayerStateHolder,
    private val base: String,
    private val next: SeriesEpisodeEntry,
) : () -> Unit {
    override fun invoke() = holder.switchEpisodeAuthorized(base, next.season, next.episode)
}
