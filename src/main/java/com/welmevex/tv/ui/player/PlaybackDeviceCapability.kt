/*
 * Holds device traits; a null display height means the height is unknown.
 */
package com.welmevex.tv.ui.player

internal data class PlaybackDeviceCapability(
    val isTelevision: Boolean,
    val displayHeightPx: Int?,
    val confirmedCompatibleQualities: Set<Int> = emptySet(),
    val isLowRam: Boolean = false
)
