package com.welmevex.tv.ui

import com.welmevex.tv.data.model.Movie

// Maps a movie to (page URL, poster URL), skipping movies without a poster.
object MoviePosterEntry : (Movie) -> Pair<String, String>? {
    override fun invoke(it: Movie): Pair<String, String>? {
        val posterUrl = it.posterUrl
        // Null or blank poster URLs return null, so mapNotNull drops that movie.
        return if (posterUrl.isNullOrBlank()) null else it.pageUrl to posterUrl
    }
}
