/*
 * Describes one HLS audio rendition, with optional language, URI and default flag.
 */
package com.welmevex.tv.data.stream

data class HlsAudioTrack(
    val groupId: String,
    val name: String,
    val language: String? = null,
    val uri: String? = null,
    val isDefault: Boolean = false,
)
