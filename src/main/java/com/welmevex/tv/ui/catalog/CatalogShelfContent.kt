/*
 * Renders one catalog shelf inside a lazy list: a padded title header over a body chosen by the
 * CatalogDisplayRow variant. Continue and Content rows go to CatalogShelf, Loading rows to a
 * placeholder shelf, and Error rows to an error shelf with retry. The row-state map, in-flight
 * set, scope, client and rating prefetcher are not used directly here. They are only handed on to
 * the retry and focus handlers. When focus enters the shelf it scrolls into view, and consuming a
 * pending focus target clears it and marks initial focus as done.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.R
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.focus.TraceComposition
import com.welmevex.tv.ui.theme.Kin4ikTheme

import kotlinx.coroutines.CoroutineScope

/**
 * pendingFocus and initialFocusDone are MutableState objects supplied by the caller, so writes
 * made here change the caller's state rather than a local copy.
 */
internal data class CatalogShelfContent(
    private val row: CatalogDisplayRow,
    private val continueProgress: Map<String, Float>,
    private val ratingLookup: (Movie) -> Double?,
    private val onMovieClick: (Movie) -> Unit,
    private val focusRequesters: MutableMap<String, FocusRequester>,
    private val onMovieFocused: (Movie) -> Unit,
    private val anchorHolder: CatalogAnchorHolder,
    private val pendingFocus: MutableState<ShelfFocusTarget?>,
    private val initialFocusDone: MutableState<Boolean>,
    private val rowStates: MutableMap<Category, CategoryRowState>,
    private val inFlight: MutableSet<Category>,
    private val coroutineScope: CoroutineScope,
    private val client: WelmevexClient,
    private val prefetchRatings: (List<Movie>) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Render(item: LazyItemScope) {
        TraceComposition("catalog.shelf")
        val bringIntoViewRequester = remember { BringIntoViewRequester() }
        // True while this shelf or any of its descendants holds focus. It is remembered per list
        // item, so it survives recomposition.
        var hasContentFocus by remember { mutableStateOf(false) }

        // Scroll the shelf into view whenever focus enters it.
        LaunchedEffect(hasContentFocus) {
            // The effect restarts only when hasContentFocus changes. Moving from one poster to
            // another in the same shelf keeps it true and does not scroll again. Losing focus
            // restarts the effect with false, which does nothing.
            if (hasContentFocus) {
                bringIntoViewRequester.bringIntoView()
            }
        }

        // Remembered once, so onFocusChanged receives the same callback instance on every
        // recomposition.
        val onShelfFocusChange = remember {
            { focusState: FocusState ->
                hasContentFocus = focusState.hasFocus
            }
        }

        // bringIntoViewRequester and onFocusChanged come before focusGroup, so hasFocus reflects
        // focus on any child of the Column, and the whole Column is what gets scrolled into view.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .bringIntoViewRequester(bringIntoViewRequester)
                    .onFocusChanged(onShelfFocusChange)
                    .focusGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 48.dp, top = 12.dp, end = 48.dp, bottom = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Every variant except Continue takes its title from its category through
                // categoryTitleRes, so the header still shows while a row is loading or has
                // failed.
                Text(
                    text = stringResource(
                        when (row) {
                            is CatalogDisplayRow.Continue -> R.string.continue_watching_title
                            is CatalogDisplayRow.Content -> categoryTitleRes(row.category)
                            is CatalogDisplayRow.Loading -> categoryTitleRes(row.category)
                            is CatalogDisplayRow.Error -> categoryTitleRes(row.category)
                        }
                    ),
                    color = Kin4ikTheme.colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // Binding row to the local currentRow lets each branch use the smart-cast type's own
            // fields.
            when (val currentRow = row) {
                is CatalogDisplayRow.Continue ->
                    CatalogShelf(
                        rowKey = currentRow.key,
                        movies = currentRow.entries.map { it.media.toMovie() },
                        progressByMovieId = continueProgress,
                        showPlaceholderInRow = false,
                        error = null,
                        onRetry = null,
                        ratingLookup = ratingLookup,
                        onMovieClick = onMovieClick,
                        onMovieFocused = MovieFocusHandler(onMovieFocused, anchorHolder, currentRow),
                        itemFocusRequesters = focusRequesters,
                        pendingFocus = pendingFocus.value,
                        onPendingFocusConsumed = remember {
                            {
                                // The target is cleared before initial focus is flagged done, so
                                // it is consumed only once. Any shelf that recomposes afterwards
                                // receives null.
                                pendingFocus.value = null
                                initialFocusDone.value = true
                            }
                        },
                    )
                is CatalogDisplayRow.Content ->
                    CatalogShelf(
                        rowKey = currentRow.key,
                        movies = currentRow.state.items,
                        progressByMovieId = emptyMap(),
                        showPlaceholderInRow = currentRow.state.placeholderMode == RowPlaceholderMode.IN_ROW,
                        error = currentRow.state.error,
                        onRetry = LoadFirstPageAction(currentRow, rowStates, inFlight, coroutineScope, client, prefetchRatings),
                        ratingLookup = ratingLookup,
                        onMovieClick = onMovieClick,
                        onMovieFocused = MovieFocusPagingHandler(
                            onMovieFocused, anchorHolder, currentRow, rowStates, inFlight, coroutineScope, client,
                            prefetchRatings,
                        ),
                        itemFocusRequesters = focusRequesters,
                        pendingFocus = pendingFocus.value,
                        onPendingFocusConsumed = remember {
                            {
                                pendingFocus.value = null
                                initialFocusDone.value = true
                            }
                        },
                    )
                is CatalogDisplayRow.Loading ->
                    CatalogLoadingShelf()
                is CatalogDisplayRow.Error ->
                    CatalogErrorShelf(
                        message = currentRow.message,
                        onRetry = RetryLoadAction(currentRow, rowStates, inFlight, coroutineScope, client, prefetchRatings),
                        category = currentRow.key,
                        pendingFocus = pendingFocus.value,
                        onPendingFocusConsumed = remember {
                            {
                                pendingFocus.value = null
                                initialFocusDone.value = true
                            }
                        },
                    )
            }
        }
    }
}
