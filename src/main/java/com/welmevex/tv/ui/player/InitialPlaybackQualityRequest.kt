/*
 * Inputs for choosing the starting playback height, including heights that already failed, which
 * default to none.
 */
package com.welmevex.tv.ui.player

internal data class InitialPlaybackQualityRequest(
    val userPreferredQuality: Int?,
    val availableQualities: List<Int>,
    val sourceMaxHeight: Int?,
    val deviceCapability: PlaybackDeviceCapability,
    val failedQualities: Set<Int> = emptySet()
)
