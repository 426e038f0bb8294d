package com.welmevex.tv.ui.player

/** Một nguồn audio với bộ URL theo từng chất lượng. */
data class WsAudioSource(val label: String, val qualityUrls: Map<Int, String>)
