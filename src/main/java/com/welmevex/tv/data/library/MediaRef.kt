/*
 * A media reference carrying id, title, poster and page URL, converted to and from the Movie
 * model; a blank page URL falls back to the id in both directions.
 */
package com.welmevex.tv.data.library

import com.welmevex.tv.data.model.Movie

data class MediaRef(
    val id: String,
    val title: String,
    val posterUrl: String = "",
    val pageUrl: String = id
) {
    fun toMovie(): Movie = Movie(
        id = id,
        title = title,
        pageUrl = pageUrl.ifBlank { id },
        posterUrl = posterUrl
    )

    companion object {
        // Refs built from a Movie go through normalizeFavoriteRef, so they match the form the
        // favorites store looks up.
        fun fromMovie(movie: Movie): MediaRef = normalizeFavoriteRef(MediaRef(
            id = movie.id,
            title = movie.title,
            posterUrl = movie.posterUrl,
            pageUrl = movie.pageUrl.ifBlank { movie.id }
        ))
    }
}
