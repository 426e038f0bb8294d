/*
 * Player state saved per route: position, play flag, optional episode, translation, audio label
 * and quality height.
 */
package com.welmevex.tv.ui.state

data class SavedPlaybackSnapshot(
    val movieId: String,
    val positionMs: Long,
    val playWhenReady: Boolean,
    val season: Int? = null,
    val episode: Int? = null,
    val translationId: String? = null,
    val audioLabel: String? = null,
    val qualityHeight: Int? = null,
)
