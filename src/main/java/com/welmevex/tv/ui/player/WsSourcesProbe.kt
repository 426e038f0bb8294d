/*
 * Holds a list of audio sources, each with per-quality URLs, plus a current label.
 */
package com.welmevex.tv.ui.player

data class WsSourcesProbe(
    val sources: List<WsAudioSource> = emptyList(),
    val currentLabel: String = "",
)
