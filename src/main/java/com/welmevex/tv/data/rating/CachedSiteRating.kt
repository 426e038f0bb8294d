package com.welmevex.tv.data.rating

/** Cached site rating with the time [ts] it was stored. */
data class CachedSiteRating(
    val rating: Double,
    val ts: Long,
)
