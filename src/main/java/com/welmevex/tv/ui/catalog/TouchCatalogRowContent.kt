/*
 * Adds one selected category's cells to a lazy grid: a full-width title, a card per movie, then at
 * most one trailing cell chosen from the row's load state. The row must be a Content row; the cast
 * in the title key fails otherwise, and the later uses of row.state and row.category depend on
 * that cast. A card click records a focus anchor before opening the movie, and each card reports
 * itself visible once composed.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.LaunchedEffect

import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.CatalogFocusAnchor
import com.welmevex.tv.ui.common.Kin4ikLoadingIndicator
import com.welmevex.tv.ui.common.MovieCard

internal class TouchCatalogRowContent(
    private val row: CatalogDisplayRow,
    private val movies: List<Movie>,
    private val categoryTitle: String,
    private val ratingLookup: (Movie) -> Double?,
    private val progressByKey: Map<String, Float>,
    private val onMovieVisible: (Movie) -> Unit,
    private val onAnchor: (CatalogFocusAnchor) -> Unit,
    private val onMovieClick: (Movie) -> Unit,
    private val onLoadPage: (Category, Int) -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        scope.item(
            key = "selected-category-title-${(row as CatalogDisplayRow.Content).category}",
            span = TitleSpan,
            content = { with(CategoryTitleCell(categoryTitle)) { Content() } }
        )

        scope.itemsIndexed(
            items = movies,
            key = CatalogItemKeyFunction(row)
        ) { index, movie ->
            val rating = ratingLookup(movie)
            // Progress is looked up by the same key that the focus anchor stores.
            val progress = progressByKey[catalogItemKey(movie)]
            MovieCard(
                movie = movie,
                onClick = {
                    onAnchor(CatalogFocusAnchor(row.key, catalogItemKey(movie), index))
                    onMovieClick(movie)
                },
                rating = rating,
                playbackProgress = progress
            )
            // Keyed on the item key, so the visibility callback reruns only when the cell's movie
            // key changes, not on every recomposition.
            LaunchedEffect(catalogItemKey(movie)) {
                onMovieVisible(movie)
            }
        }

        // Trailing item: retry after an error, a spinner while loading, or a button to load more.
        val state = row.state
        // Order matters: an error shows retry even while loading, the load-more button appears
        // only when idle and not at the end, and at the end nothing is added.
        when {
            state.error != null -> scope.item(
                key = "retry-${row.category}",
                span = SecondaryButtonSpan,
                content = { with(SecondaryLoadMoreItem(onLoadPage, row)) { Content() } }
            )
            state.isLoading -> scope.item(
                key = "loading-${row.category}",
                span = TrailingSpan,
                content = { Kin4ikLoadingIndicator() }
            )
            !state.endReached -> scope.item(
                key = "continue-${row.category}",
                span = PrimaryButtonSpan,
                content = { with(PrimaryLoadMoreItem(onLoadPage, row)) { Content() } }
            )
        }
    }
}
