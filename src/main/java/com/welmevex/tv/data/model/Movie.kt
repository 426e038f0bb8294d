/*
 * A catalogue entry with its page and poster URLs; isUhd defaults to false.
 */
package com.welmevex.tv.data.model

data class Movie(
    val id: String,
    val title: String,
    val pageUrl: String,
    val posterUrl: String,
    val isUhd: Boolean = false
)
