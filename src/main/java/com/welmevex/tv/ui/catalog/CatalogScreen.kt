/*
 * Draws the catalog: on touch devices it hands off to TouchCatalogContent, and on TV it draws a
 * vertical list of horizontal shelves with D-pad focus restore. Loading goes through loadCategory,
 * which writes CategoryRowState into the shared rowStates map and uses the inFlight set to block
 * duplicate requests. Each composition, buildCatalogDisplayRows turns continueEntries and
 * rowStates into display rows, and CatalogShelfContent renders each one. For focus, an effect in
 * CatalogScreen picks a ShelfFocusTarget and stores it in pendingFocus. The CatalogShelf or
 * CatalogErrorShelf whose key matches it scrolls, requests focus and reports the target as
 * consumed.
 */
package com.welmevex.tv.ui.catalog

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.library.ContinueWatchingEntry
import com.welmevex.tv.data.library.continueWatchingProgress
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.CardGeometry
import com.welmevex.tv.ui.common.CatalogFocusAnchor
import com.welmevex.tv.ui.common.Kin4ikLoadingIndicator
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.common.ShimmerMovieCard
import com.welmevex.tv.ui.common.awaitVisibleIndex
import com.welmevex.tv.ui.common.resolveRestoreIndex
import com.welmevex.tv.ui.focus.FocusTrace
import com.welmevex.tv.ui.theme.Kin4ikTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * rowStates and anchorHolder default to remembered instances, so a caller that hoists them keeps
 * loaded rows and the saved focus anchor when the screen leaves and re-enters composition. A
 * returnToken above zero, together with a saved anchor, asks for focus to go back to that anchor.
 */
@Composable
fun CatalogScreen(
    client: WelmevexClient,
    ratingLookup: (Movie) -> Double? = { null },
    onMovieFocused: (Movie) -> Unit = {},
    prefetchRatings: (List<Movie>) -> Unit = {},
    rowStates: MutableMap<Category, CategoryRowState> = remember { mutableStateMapOf() },
    anchorHolder: CatalogAnchorHolder = remember { CatalogAnchorHolder() },
    returnToken: Int = 0,
    onMovieClick: (Movie) -> Unit,
    modifier: Modifier = Modifier,
    continueEntries: List<ContinueWatchingEntry> = emptyList(),
) {
    // A plain set rather than state, because it only guards against launching the same category
    // twice and never has to trigger recomposition. It is shared with loadCategory and the
    // shelves.
    val inFlight = remember { mutableSetOf<Category>() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keyed by focusKey(shelf, item). Cards register here through getOrPut, so focus restore can
    // find the requester for a given card.
    val focusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    val emptyFocusRequester = remember { FocusRequester() }
    val isTouchDevice = LocalAdaptiveLayout.current.isTouch

    val displayRows = buildCatalogDisplayRows(continueEntries, rowStates)
    // Maps each item key to its progress fraction. Entries where continueWatchingProgress returns
    // null are dropped. Cards look up their progress by the catalogItemKey of the converted movie.
    val continueProgress = continueEntries.mapNotNull { entry ->
        continueWatchingProgress(entry.positionMs, entry.durationMs)?.let { catalogItemKey(entry.media.toMovie()) to it }
    }.toMap()
    // Nothing requested yet: no rows to show and no category has any state.
    val initialLoading = displayRows.isEmpty() && CATALOG_CATEGORY_ORDER.all { rowStates[it] == null }

    // Binds this screen's state into the top-level loadCategory, so it can be passed around as
    // ::loadCategory.
    fun loadCategory(category: Category, page: Int) =
        com.welmevex.tv.ui.catalog.loadCategory(rowStates, inFlight, scope, client, prefetchRatings, category, page)

    // Reruns if the layout switches between touch and TV. Touch starts only NEW and loads other
    // categories when they are selected. A category that already has items only re-prefetches
    // ratings, so hoisted rowStates are not fetched again on return.
    LaunchedEffect(isTouchDevice) {
        for (category in if (isTouchDevice) listOf(Category.NEW) else CATALOG_CATEGORY_ORDER) {
            val existing = rowStates[category]
            if (existing != null && existing.items.isNotEmpty()) {
                prefetchRatings(existing.items)
            } else {
                loadCategory(category, page = 1)
            }
        }
    }

    if (isTouchDevice) {
        TouchCatalogContent(
            rowStates = rowStates,
            ratingLookup = ratingLookup,
            progressByKey = continueProgress,
            onMovieClick = onMovieClick,
            onMovieVisible = onMovieFocused,
            onAnchor = anchorHolder::update,
            onCategorySelected = { category ->
                val existing = rowStates[category]
                if (existing == null || existing.items.isEmpty() || existing.error != null) {
                    // A row with items and an error continues paging: if page 2 loaded and page 3
                    // failed, it requests page 3. Otherwise it starts at page 1.
                    val nextPage = if (existing != null && existing.items.isNotEmpty()) existing.page + 1 else 1
                    loadCategory(category, nextPage)
                }
            },
            onLoadPage = ::loadCategory,
            onRetrySelected = { category ->
                val existing = rowStates[category] ?: CategoryRowState()
                val nextPage = if (existing.items.isNotEmpty()) existing.page + 1 else 1
                loadCategory(category, nextPage)
            },
            modifier = modifier,
        )
        // The remembered values and effects below are created only on the TV path.
        return
    }

    // The shelf that should take focus next, with a movie and index inside it. Null when nothing
    // is pending.
    val pendingFocus = remember { mutableStateOf<ShelfFocusTarget?>(null) }
    // Set once the first focus has been placed, so later changes to displayRows, such as new
    // pages, do not pull focus again.
    val initialFocusDone = remember { mutableStateOf(false) }
    // The last returnToken that was honored. Starting at -1 means any positive token counts as
    // new.
    val handledReturnToken = remember { mutableIntStateOf(-1) }

    fun consumePendingFocus() {
        pendingFocus.value = null
        initialFocusDone.value = true
    }

    LaunchedEffect(returnToken, displayRows) {
        if (displayRows.isEmpty()) return@LaunchedEffect

        val savedAnchor = anchorHolder.anchor
        val wantsReturn = returnToken > 0 && savedAnchor != null
        // This token was already handled. Without this check, rows changing afterward (paging,
        // retries) would snap focus back to the anchor.
        val alreadyHandledReturn = wantsReturn && handledReturnToken.intValue == returnToken
        if (alreadyHandledReturn) return@LaunchedEffect
        if (!wantsReturn && initialFocusDone.value) return@LaunchedEffect

        val newState = rowStates[Category.NEW]
        // On the first visit, wait until NEW has state and is not loading. This keeps initial
        // focus from landing on a later shelf while NEW is still arriving.
        if (!wantsReturn && (newState == null || newState.isLoading)) return@LaunchedEffect

        // Target choice: the anchor's shelf if it is still displayed. Otherwise the first row with
        // content, then the first error row. If none exists, nothing happens. If the anchor's
        // shelf has disappeared, the target falls back to the first content row at index 0 with no
        // movie id.
        val targetShelf = when {
            wantsReturn && displayRows.any { it.key == savedAnchor!!.shelfKey } ->
                savedAnchor!!.shelfKey
            else ->
                displayRows.firstOrNull { it.hasContent() }?.key
                    ?: displayRows.firstOrNull { it is CatalogDisplayRow.Error }?.key
        } ?: return@LaunchedEffect

        val rowIndex = displayRows.indexOfFirst { it.key == targetShelf }
        if (rowIndex < 0) return@LaunchedEffect

        if (wantsReturn) {
            handledReturnToken.intValue = returnToken
            // Scroll the outer list before publishing the target, so the target shelf is composed
            // and its own effect can run.
            listState.scrollToItem(rowIndex)
        }

        // The anchor's movie and index carry over only when the chosen shelf is the anchor's
        // shelf. In every other case the target is index 0.
        val anchorMovieId = savedAnchor
            ?.takeIf { wantsReturn && it.shelfKey == targetShelf }
            ?.movieId

        pendingFocus.value = ShelfFocusTarget(
            shelfKey = targetShelf,
            movieId = anchorMovieId,
            itemIndex = savedAnchor
                ?.takeIf { wantsReturn && it.shelfKey == targetShelf }
                ?.itemIndex
                ?: 0,
        )
    }

    // Keyed on both values, so it fires when the list turns out empty after initial loading has
    // finished, meaning every request ended with no rows. The retry button then gets focus so the
    // D-pad has somewhere to go.
    LaunchedEffect(displayRows.isEmpty(), initialLoading) {
        if (displayRows.isEmpty() && !initialLoading) {
            // Errors from requestFocus are recorded through FocusTrace instead of ending the
            // effect with an exception.
            try {
                FocusTrace.request("catalog.emptyAction", "attempt")
                emptyFocusRequester.requestFocus()
                FocusTrace.request("catalog.emptyAction", "complete", "returned")
            } catch (e: Exception) {
                FocusTrace.request(
                    "catalog.emptyAction",
                    "failed",
                    error = e::class.simpleName ?: "error",
                )
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Kin4ikTheme.colors.surfaceElevated.copy(alpha = 0.52f),
                            Kin4ikTheme.colors.background,
                            Kin4ikTheme.colors.background,
                        ),
                    ),
                ),
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 14.dp),
            state = listState,
            contentPadding = PaddingValues(top = 8.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // row.key is both the LazyColumn item key and the shelfKey used in focus targets, so
            // it must stay stable and unique across rows.
            displayRows.forEach { row ->
                item(key = row.key) {
                    // The shelf draws its title and body, pages on reaching its end and retries
                    // from page 1.
                    CatalogShelfContent(
                        row, continueProgress, ratingLookup, onMovieClick, focusRequesters, onMovieFocused,
                        anchorHolder, pendingFocus, initialFocusDone, rowStates, inFlight, scope, client,
                        prefetchRatings,
                    ).Render(this)
                }
            }

            // Empty list: a spinner while nothing has been requested yet, otherwise a retry button
            // that loads page 1 of NEW.
            if (displayRows.isEmpty()) {
                item(key = "empty") {
                    if (initialLoading) {
                        CatalogLoadingShelf()
                    } else {
                        KinSecondaryButton(
                            onClick = { loadCategory(Category.NEW, 1) },
                            modifier = Modifier.focusRequester(emptyFocusRequester),
                        ) {
                            Text("↻ " + stringResource(R.string.error_retry))
                        }
                    }
                }
            }
        }
    }
}

/**
 * One horizontal shelf of cards. It has an optional trailing shimmer card and an optional inline
 * error with retry. Its effect restores focus to a card when pendingFocus names this shelf.
 */
@Composable
internal fun CatalogShelf(
    rowKey: String,
    movies: List<Movie>,
    progressByMovieId: Map<String, Float>,
    showPlaceholderInRow: Boolean,
    error: String?,
    onRetry: (() -> Unit)?,
    ratingLookup: (Movie) -> Double?,
    onMovieClick: (Movie) -> Unit,
    onMovieFocused: (Movie, String, Int) -> Unit,
    itemFocusRequesters: MutableMap<String, FocusRequester>,
    pendingFocus: ShelfFocusTarget?,
    onPendingFocusConsumed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shelfKey = rowKey
    val items = movies
    val rowState = rememberLazyListState()

    // Restarts when the target or the items change. It exits unless the target belongs to this
    // shelf and the shelf has items.
    LaunchedEffect(pendingFocus, items, shelfKey) {
        val target = pendingFocus ?: return@LaunchedEffect
        if (target.shelfKey != shelfKey || items.isEmpty()) return@LaunchedEffect

        val keys = items.map { catalogItemKey(it) }
        // resolveRestoreIndex turns the movie id and fallback index into a position. A null result
        // exits and leaves the target pending.
        val targetIndex = resolveRestoreIndex(keys, target.movieId, target.itemIndex)
            ?: return@LaunchedEffect

        rowState.scrollToItem(targetIndex)
        // Focus is requested only once the card is laid out. If it never becomes visible, the
        // target stays pending and the effect tries again on the next change to its keys.
        if (awaitVisibleIndex(targetIndex) { rowState.layoutInfo.visibleItemsInfo.map { it.index } }) {
            FocusTrace.request("catalog.restoreCard", "attempt")
            val requester = itemFocusRequesters[focusKey(shelfKey, keys[targetIndex])]
            if (requester != null) {
                requester.requestFocus()
                FocusTrace.request("catalog.restoreCard", "complete", "returned")
            } else {
                FocusTrace.request("catalog.restoreCard", "complete", "requesterMissing")
            }
            // Consumed even when the requester is missing, so a card that never registered does
            // not hold the target forever.
            onPendingFocusConsumed()
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = rowState,
            contentPadding = PaddingValues(
                start = 48.dp,
                top = CardGeometry.safeInset,
                end = 48.dp,
                bottom = CardGeometry.safeInset,
            ),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            itemsIndexed(
                items = items,
                key = { index, movie -> "$index-${catalogItemKey(movie)}" },
            ) { index, movie ->
                CatalogMovieCard(
                    movie = movie,
                    rating = ratingLookup(movie),
                    onClick = { onMovieClick(movie) },
                    onFocusChanged = { isFocused ->
                        if (isFocused) onMovieFocused(movie, catalogItemKey(movie), index)
                    },
                    progress = progressByMovieId[catalogItemKey(movie)],
                    focusRequester = itemFocusRequesters.getOrPut(focusKey(shelfKey, catalogItemKey(movie))) {
                        FocusRequester()
                    },
                )
            }

            // A shimmer card at the end of the row while more items are expected.
            if (showPlaceholderInRow) {
                item(key = "placeholder-$shelfKey") {
                    ShimmerMovieCard()
                }
            }
        }

        // The inline error row is shown only when both a message and a retry action are supplied.
        if (error != null && onRetry != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 48.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodySmall,
                    color = Kin4ikTheme.colors.error,
                )
                KinSecondaryButton(onClick = onRetry) {
                    Text("↻ " + stringResource(R.string.error_retry))
                }
            }
        }
    }
}

/**
 * Takes the shelf body height, so swapping the spinner for a real row keeps the layout height.
 */
@Composable
internal fun CatalogLoadingShelf() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(CatalogRowBodyHeight)
            .padding(horizontal = 48.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Kin4ikLoadingIndicator(stringResource(R.string.loading))
    }
}

/**
 * A whole-row error state with a retry button. The button takes focus when the pending target
 * names this category.
 */
@Composable
internal fun CatalogErrorShelf(
    message: String,
    onRetry: () -> Unit,
    category: String,
    pendingFocus: ShelfFocusTarget?,
    onPendingFocusConsumed: () -> Unit,
) {
    val shelfKey = category
    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(pendingFocus, shelfKey) {
        // Only a target whose shelfKey matches this category acts here.
        if (pendingFocus?.shelfKey != shelfKey) return@LaunchedEffect
        try {
            FocusTrace.request("catalog.retry", "attempt")
            focusRequester.requestFocus()
            FocusTrace.request("catalog.retry", "complete", "returned")
            // Consumed only after requestFocus returns. If it throws, the target stays pending.
            onPendingFocusConsumed()
        } catch (e: Exception) {
            FocusTrace.request(
                "catalog.retry",
                "failed",
                error = e::class.simpleName ?: "error",
            )
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(CatalogRowBodyHeight)
                .padding(horizontal = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = Kin4ikTheme.colors.error,
            )
            KinSecondaryButton(
                onClick = onRetry,
                modifier = Modifier.focusRequester(focusRequester),
            ) {
                Text("↻ \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
            }
        }
    }
}

/**
 * Joins shelf and item keys with a colon, so the same movie on different shelves gets different
 * requesters.
 */
private fun focusKey(shelfKey: String, itemKey: String): String = "$shelfKey:$itemKey"

/**
 * An exhaustive when, so any new Category value needs a title here before this compiles.
 */
internal fun categoryTitleRes(category: Category): Int =
    when (category) {
        Category.NEW -> R.string.category_new
        Category.MOVIES -> R.string.category_movies
        Category.SERIES -> R.string.category_series
        Category.CARTOONS -> R.string.category_cartoons
    }

/**
 * Starts one page request for a category. It marks the row as loading right away, then fills in
 * items or an error from a coroutine in the given scope.
 */
internal fun loadCategory(
    rowStates: MutableMap<Category, CategoryRowState>,
    inFlight: MutableSet<Category>,
    coroutineScope: CoroutineScope,
    client: WelmevexClient,
    prefetchRatings: (List<Movie>) -> Unit,
    category: Category,
    page: Int,
) {
    val existing = rowStates[category] ?: CategoryRowState()
    // Drops the call if the category is already in inFlight or its state already shows loading.
    if (category in inFlight || existing.isLoading) return
    // Page 1 is always allowed, which is how a row restarts. Later pages stop once endReached is
    // set.
    if (page > 1 && existing.endReached) return

    inFlight.add(category)
    // Clears any old error so the row shows the loading state instead of the previous failure.
    rowStates[category] = existing.copy(isLoading = true, error = null)

    coroutineScope.launch {
        try {
            Log.d("Welmevex", "Catalog load start: category=$category page=$page")
            val items = client.getCatalog(category, page)
            prefetchRatings(items)

            // Reads the state again after the suspend point, because the map may have changed
            // during the request. The new page is merged into the current items, not into the
            // snapshot taken before the request.
            val current = rowStates[category] ?: CategoryRowState()
            val merged = mergeCatalogPage(current.items, items, page)

            rowStates[category] = current.copy(
                items = merged.items,
                page = page,
                endReached = merged.endReached,
                isLoading = false,
                error = null,
            )
        } catch (e: CancellationException) {
            // On cancellation, for example when the scope leaves composition, isLoading is cleared
            // so the existing.isLoading guard does not block later loads. The exception is then
            // rethrown so cancellation carries on.
            val current = rowStates[category] ?: CategoryRowState()
            rowStates[category] = current.copy(isLoading = false)
            throw e
        } catch (e: Exception) {
            Log.w(
                "Welmevex",
                "Catalog load failed: category=$category page=$page: ${e.message}",
            )
            // Keeps the items already loaded and records the message, with a fixed fallback when
            // the exception has none.
            val current = rowStates[category] ?: CategoryRowState()
            rowStates[category] = current.copy(
                isLoading = false,
                error = e.message ?: "Ошибка загрузки",
            )
        } finally {
            // Runs on success, failure and cancellation, so the category can always be requested
            // again.
            inFlight.remove(category)
        }
    }
}
