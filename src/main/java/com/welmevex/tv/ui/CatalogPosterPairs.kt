/*
 * Collects distinct (page URL, poster URL) pairs from the movies in every catalog category row,
 * exposed as a no-argument function.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.ui.catalog.CategoryRowState

class CatalogPosterPairs(
    private val catalogRowStates: SnapshotStateMap<Category, CategoryRowState>,
) : () -> List<Pair<String, String>> {
    /**
     * Reading the snapshot map's values lets an observing scope such as snapshotFlow track row
     * changes; distinct compares whole pairs and keeps the first occurrence order.
     */
    override fun invoke(): List<Pair<String, String>> = catalogRowStates.values.asSequence()
        .flatMap(CategoryRowMovies)
        .mapNotNull(MoviePosterEntry)
        .distinct()
        .toList()
}
