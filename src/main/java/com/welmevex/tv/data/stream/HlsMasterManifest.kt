/*
 * Result of parsing a master playlist: variants and audio renditions.
 */
package com.welmevex.tv.data.stream

data class HlsMasterManifest(
    val variants: List<HlsVariant> = emptyList(),
    val audioTracks: List<HlsAudioTrack> = emptyList()
)
