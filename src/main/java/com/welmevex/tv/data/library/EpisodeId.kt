package com.welmevex.tv.data.library

/** Серия сериала: номер сезона и номер серии. */
data class EpisodeId(val season: Int, val episode: Int)
