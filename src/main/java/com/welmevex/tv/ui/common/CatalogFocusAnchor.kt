/*
 * Holds the shelf key, movie id and item index of one catalog item.
 */
package com.welmevex.tv.ui.common

data class CatalogFocusAnchor(
    val shelfKey: String,
    val movieId: String,
    val itemIndex: Int,
)
