/*
 * Identifies a focus position by shelf key, optional movie id, and index.
 */
package com.welmevex.tv.ui.catalog

internal data class ShelfFocusTarget(
    val shelfKey: String,
    val movieId: String?,
    val itemIndex: Int,
)
