/*
 * One library card: its key and movie, plus optional progress, subtitle and completion.
 */
package com.welmevex.tv.ui.library

import com.welmevex.tv.data.model.Movie

data class LibraryCardModel(
    val key: String,
    val movie: Movie,
    val playbackProgress: Float? = null,
    val subtitle: String? = null,
    val completed: Boolean = false,
)
