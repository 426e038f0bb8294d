package com.welmevex.tv.ui.player

/** Representa una pista de audio con su nombre e idioma opcional. */
data class PageAudioTrack(val name: String, val language: String? = null)
