package com.welmevex.tv.ui.common

/** Grid item to restore focus to. */
data class GridFocusAnchor(
    val movieId: String,
    val itemIndex: Int,
)
