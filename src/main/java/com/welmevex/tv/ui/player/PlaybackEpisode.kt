package com.welmevex.tv.ui.player

/**
 * Coordenadas de un episodio: temporada y número de episodio.
 */
data class PlaybackEpisode(val season: Int, val episode: Int)
