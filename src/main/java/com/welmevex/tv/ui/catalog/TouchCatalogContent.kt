/*
 * Renders the touch catalog screen: a horizontal strip of category tabs above one pane for the
 * selected category, which shows a loading indicator, an error with retry, or a grid of movie
 * cards. The selected category is held in saveable state that the tabs, the page observer and the
 * pane all share. The pane's row is looked up from rowStates for that category. Page requests
 * leave through onLoadPage: page 1 when the pane first meets a Loading row, and later pages from
 * scrolling near the grid's end.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welmevex.tv.R
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.CatalogFocusAnchor
import com.welmevex.tv.ui.common.KinEmptyState
import com.welmevex.tv.ui.common.Kin4ikLoadingIndicator
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * Draws whatever rowStates holds and never fetches by itself, so the caller must update rowStates
 * after onLoadPage or onRetrySelected for the pane to change.
 */
@Composable
fun TouchCatalogContent(
    rowStates: Map<Category, CategoryRowState>,
    ratingLookup: (Movie) -> Double?,
    progressByKey: Map<String, Float>,
    onMovieClick: (Movie) -> Unit,
    onMovieVisible: (Movie) -> Unit,
    onAnchor: (CatalogFocusAnchor) -> Unit,
    onCategorySelected: (Category) -> Unit,
    onLoadPage: (Category, Int) -> Unit,
    onRetrySelected: (Category) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = Kin4ikTheme.dimensions
    // The MutableState object itself is kept, not just its value, so the tabs and observeGridPages
    // read and write the same selection that survives recreation.
    val selectedCategoryState = rememberSaveable(init = SelectedCategoryState)
    var selectedCategory by selectedCategoryState
    // Created outside the state holder, so the tab strip keeps its scroll position across category
    // switches.
    val rowState = rememberLazyListState()
    val saveableStateHolder = rememberSaveableStateHolder()
    // Recomputed on every recomposition, so a new entry in rowStates or a new selection swaps the
    // pane's content.
    val selectedRow = touchCatalogCategoryRow(selectedCategory, rowStates)
    // Resolved here because the grid's content builder is not composable and cannot call
    // stringResource.
    val categoryTitle = stringResource(categoryTitleRes(selectedCategory))

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .background(Kin4ikTheme.colors.background),
            state = rowState,
            contentPadding = PaddingValues(
                horizontal = dimensions.spaceSm,
                vertical = dimensions.spaceXs,
            ),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs),
        ) {
            // Keying tabs by name keeps each tab item stable while the strip scrolls.
            items(CATALOG_CATEGORY_ORDER, key = { it.name }) { category ->
                CategoryTabItem(
                    category = category,
                    selectedCategory = selectedCategoryState,
                    onCategorySelected = onCategorySelected,
                    dims = dimensions,
                )
            }
        }

        // Each category name gets its own saved scope. The saveable grid state brings back scroll
        // when the user returns to a category, while the plain remembered flags start fresh.
        saveableStateHolder.SaveableStateProvider(selectedCategory.name) {
            val gridState = rememberLazyGridState()
            var requestedInitialPage by remember { mutableStateOf(false) }
            // Kept as a raw MutableState so observeGridPages can both read it and reset it between
            // gestures.
            val requestedDuringScroll = remember { mutableStateOf(false) }
            // Scrolling near the grid's end asks for the next page, once per gesture.
            LaunchedEffect(gridState, selectedRow) {
                // Restarts whenever gridState or the row changes, so it always watches the current
                // row's item count.
                observeGridPages(gridState, selectedRow, onLoadPage, requestedDuringScroll, selectedCategoryState)
            }
            // Requests the first page once while the selected row is still loading.
            LaunchedEffect(selectedCategory, gridState, selectedRow) {
                // Switching to a category whose row is Loading calls onLoadPage(category, 1) once.
                // A new Loading instance reruns this effect, but the flag blocks a second request.
                // Once the row turns into Content or Error, the flag clears, so a later Loading
                // (after retry, for example) asks for page 1 again.
                if (selectedRow is CatalogDisplayRow.Loading && !requestedInitialPage) {
                    requestedInitialPage = true
                    onLoadPage(selectedCategory, 1)
                } else if (selectedRow !is CatalogDisplayRow.Loading) {
                    requestedInitialPage = false
                }
            }
            // Any other row kind leaves the pane empty.
            when (selectedRow) {
                is CatalogDisplayRow.Loading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Kin4ikLoadingIndicator(
                        message = stringResource(R.string.loading),
                    )
                }

                is CatalogDisplayRow.Error -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    KinEmptyState(
                        title = selectedRow.message,
                        primaryAction = stringResource(R.string.error_retry),
                        onPrimaryAction = { onRetrySelected(selectedCategory) },
                    )
                }

                is CatalogDisplayRow.Content -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(154.dp),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(
                        start = dimensions.spaceSm,
                        top = dimensions.spaceXs,
                        end = dimensions.spaceSm,
                        bottom = dimensions.spaceXl,
                    ),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spaceMd),
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs),
                    // The selected category's title, its cards, then retry, loading or load more.
                    content = TouchCatalogRowContent(
                        row = selectedRow,
                        movies = selectedRow.state.items,
                        categoryTitle = categoryTitle,
                        ratingLookup = ratingLookup,
                        progressByKey = progressByKey,
                        onMovieVisible = onMovieVisible,
                        onAnchor = onAnchor,
                        onMovieClick = onMovieClick,
                        onLoadPage = onLoadPage,
                    ),
                )

                else -> Unit
            }
        }
    }
}
