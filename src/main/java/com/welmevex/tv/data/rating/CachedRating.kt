package com.welmevex.tv.data.rating

/** Cached Kinopoisk / IMDb rating with the time [ts] it was stored. */
data class CachedRating(
    val kp: Double,
    val imdb: Double,
    val ts: Long,
)
