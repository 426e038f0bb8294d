/*
 * Shows two library grids, favourites and continue-watching history, through one private
 * composable that lays out a header and then either an empty state or a grid of cards.
 * FavoritesScreen builds its cards from the favourites flow. HistoryScreen re-reads the
 * continue-watching store whenever its keys change and adds a clear-history button guarded by a
 * confirmation dialog. Touch layouts get a plain adaptive grid. Other layouts get a four-column TV
 * grid whose focus is restored from an anchor that each focused card reports to the caller, and
 * the caller can pass that anchor back in.
 */
package com.welmevex.tv.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.itemsIndexed
import androidx.tv.foundation.lazy.grid.rememberTvLazyGridState
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.R
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.FavoritesStore
import com.welmevex.tv.data.library.sync.SyncedContinueWatchingStore
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.CardGeometry
import com.welmevex.tv.ui.common.GridFocusAnchor
import com.welmevex.tv.ui.common.KinEmptyState
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.common.awaitVisibleIndex
import com.welmevex.tv.ui.common.resolveRestoreIndex
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * Shared layout for both library screens. It takes ready-made cards and callbacks and keeps no
 * list state of its own. Only the TV branch uses gridState and the focus requesters, so focus
 * restore applies only to D-pad layouts.
 */
@Composable
private fun LibraryGridScreen(
    title: String,
    emptyMessage: String,
    catalogActionText: String,
    cards: List<LibraryCardModel>,
    ratingLookup: (Movie) -> Double?,
    onMovieClick: (Movie) -> Unit,
    onNavigateCatalog: () -> Unit,
    focusAnchor: GridFocusAnchor?,
    returnToken: Int,
    onFocusAnchor: (GridFocusAnchor) -> Unit,
    modifier: Modifier = Modifier,
    headerAction: @Composable () -> Unit = {}
) {
    val dimensions = Kin4ikTheme.dimensions
    val isTouch = LocalAdaptiveLayout.current.isTouch
    // Attached only to the TvLazyVerticalGrid below. The touch grid keeps its own scroll state, so
    // scrollToItem here affects only the TV grid.
    val gridState = rememberTvLazyGridState()
    // One requester per card key, created lazily by getOrPut in the TV grid. Keying by movie key
    // rather than position lets a restored anchor find its card after the list has been reordered.
    val cardFocusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    val emptyActionRequester = remember { FocusRequester() }

    // Восстановление фокуса на D-pad: пустой экран — кнопка каталога,
    // иначе карточка из якоря после прокрутки к ней.
    LaunchedEffect(returnToken, cards.isEmpty()) {
        // The effect re-runs only when returnToken changes or the list flips between empty and
        // non-empty. A list that changes while staying non-empty does not move focus.
        if (isTouch) return@LaunchedEffect
        // Waits one frame so the empty-state button or the grid has been composed and its
        // requesters are attached before focus is requested.
        withFrameNanos { }
        if (cards.isEmpty()) {
            emptyActionRequester.requestFocus()
            return@LaunchedEffect
        }
        // Keys are taken in display order, so the index resolved below is also the grid item index
        // and the position in this list.
        val keys = cards.map { it.key }
        // With no anchor the movie id is null and the fallback index is 0. When the helper returns
        // null, the effect stops and focus is left where it is.
        val index = resolveRestoreIndex(
            keys,
            focusAnchor?.movieId,
            focusAnchor?.itemIndex ?: 0
        ) ?: return@LaunchedEffect
        // Scrolls first because a card outside the viewport is not composed, and its requester
        // then has no node to focus.
        gridState.scrollToItem(index)
        // If the target never shows up among the visible items, the effect gives up rather than
        // focusing a card that is not laid out.
        if (!awaitVisibleIndex(index) { gridState.layoutInfo.visibleItemsInfo.map { it.index } }) {
            return@LaunchedEffect
        }
        // A second frame lets the card that has just scrolled into view attach its focusRequester
        // modifier.
        withFrameNanos { }
        // The safe call skips the request when no requester was created for that key yet.
        cardFocusRequesters[keys[index]]?.requestFocus()
    }

    // Touch layouts use the smaller horizontal padding so more adaptive columns fit. TV layouts
    // keep the wider inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(
                horizontal = if (isTouch) dimensions.spaceSm else dimensions.spaceXxl,
                vertical = dimensions.spaceLg
            )
    ) {
        // On touch the title and header action stack vertically at full width. On TV they share
        // one row, and the title is weighted to push the action to the end.
        if (isTouch) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = dimensions.spaceLg),
                verticalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
            ) {
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    color = Kin4ikTheme.colors.textPrimary,
                    style = MaterialTheme.typography.headlineLarge
                )
                headerAction()
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = dimensions.spaceLg),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Kin4ikTheme.colors.textPrimary,
                    style = MaterialTheme.typography.headlineLarge
                )
                headerAction()
            }
        }
        // The empty state carries emptyActionRequester, which is the target of the focus-restore
        // effect when the card list is empty.
        if (cards.isEmpty()) {
            KinEmptyState(
                message = emptyMessage,
                actionText = catalogActionText,
                onAction = onNavigateCatalog,
                modifier = Modifier.focusRequester(emptyActionRequester)
            )
        } else if (isTouch) {
            // Adaptive cells fit as many columns as allow at least 154dp each. Before spacing,
            // about 500dp of width gives three columns, because four would need 616dp.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(154.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = dimensions.spaceXs,
                    top = dimensions.spaceSm,
                    end = dimensions.spaceXs,
                    bottom = dimensions.spaceXl
                ),
                verticalArrangement = Arrangement.spacedBy(dimensions.spaceMd),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs)
            ) {
                // Touch cards still report a focus anchor but get no focus requester, because no
                // focus is restored on touch.
                itemsIndexed(cards, key = { _, card -> card.key }) { index, card ->
                    LibraryCard(
                        card = card,
                        rating = ratingLookup(card.movie),
                        onFocused = { onFocusAnchor(GridFocusAnchor(card.key, index)) },
                        onClick = { onMovieClick(card.movie) }
                    )
                }
            }
        } else {
            // A fixed four columns means item 9 sits in the third row, second column. The safe
            // inset keeps focused, enlarged cards from being clipped at the grid edges.
            TvLazyVerticalGrid(
                columns = TvGridCells.Fixed(4),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(
                    start = CardGeometry.safeInset,
                    top = CardGeometry.safeInset,
                    end = CardGeometry.safeInset,
                    bottom = dimensions.spaceXl
                ),
                verticalArrangement = Arrangement.spacedBy(dimensions.spaceMd),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spaceMd)
            ) {
                // Stable keys let the grid keep item state across updates. Index and key together
                // form the anchor reported on focus.
                itemsIndexed(cards, key = { _, card -> card.key }) { index, card ->
                    LibraryCard(
                        card = card,
                        rating = ratingLookup(card.movie),
                        onFocused = { onFocusAnchor(GridFocusAnchor(card.key, index)) },
                        onClick = { onMovieClick(card.movie) },
                        modifier = Modifier.focusRequester(
                            cardFocusRequesters.getOrPut(card.key) { FocusRequester() }
                        )
                    )
                }
            }
        }
    }
}

/**
 * Favourites screen that feeds the shared grid from the favourites store's state flow.
 */
@Composable
internal fun FavoritesScreen(
    favoritesStore: FavoritesStore,
    ratingLookup: (Movie) -> Double?,
    onMovieClick: (Movie) -> Unit,
    onNavigateCatalog: () -> Unit = {},
    focusAnchor: GridFocusAnchor? = null,
    returnToken: Int = 0,
    onFocusAnchor: (GridFocusAnchor) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // collectAsState with no initial value reads the flow's current value, so the first frame
    // already shows the stored favourites.
    val movies by favoritesStore.favorites.collectAsState()
    // Cards are rebuilt only when a new favourites list arrives, not on every recomposition.
    val cards = remember(movies) { favoriteLibraryCards(movies) }
    LibraryGridScreen(
        title = stringResource(R.string.favorites_title),
        emptyMessage = stringResource(R.string.favorites_empty),
        catalogActionText = stringResource(R.string.go_to_catalog),
        cards = cards,
        ratingLookup = ratingLookup,
        onMovieClick = onMovieClick,
        onNavigateCatalog = onNavigateCatalog,
        focusAnchor = focusAnchor,
        returnToken = returnToken,
        onFocusAnchor = onFocusAnchor,
        modifier = modifier
    )
}

@Composable
internal fun HistoryScreen(
    continueWatchingStore: ContinueWatchingStore,
    ratingLookup: (Movie) -> Double?,
    onMovieClick: (Movie) -> Unit,
    onNavigateCatalog: () -> Unit = {},
    focusAnchor: GridFocusAnchor? = null,
    returnToken: Int = 0,
    onFocusAnchor: (GridFocusAnchor) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Версия синхронизируемого хранилища инвалидирует пересчёт списка.
    var clearConfirmVisible by rememberSaveable { mutableStateOf(false) }
    // Only the synced store exposes a version. For any other store this is null, so the list below
    // is re-read when the store instance or returnToken changes, or the clear dialog opens or closes.
    val storeVersion = (continueWatchingStore as? SyncedContinueWatchingStore)
        ?.version
        ?.collectAsState()
        ?.value
    val entries = remember(continueWatchingStore, storeVersion, returnToken, clearConfirmVisible) {
        continueWatchingStore.list()
    }
    // A fresh list from the store produces new cards, and only then are the history cards rebuilt.
    val cards = remember(entries) { historyLibraryCards(entries) }
    LibraryGridScreen(
        title = stringResource(R.string.continue_watching_title),
        emptyMessage = stringResource(R.string.history_empty),
        catalogActionText = stringResource(R.string.go_to_catalog),
        cards = cards,
        ratingLookup = ratingLookup,
        onMovieClick = onMovieClick,
        onNavigateCatalog = onNavigateCatalog,
        focusAnchor = focusAnchor,
        returnToken = returnToken,
        onFocusAnchor = onFocusAnchor,
        modifier = modifier,
        headerAction = {
            if (cards.isNotEmpty()) {
                // Shown only while there are cards, so an empty history offers just the catalog
                // action.
                KinSecondaryButton(
                    onClick = { clearConfirmVisible = true }
                ) { Text(stringResource(R.string.history_clear_action)) }
            }
        }
    )
    // The dialog flag is held in rememberSaveable, so an open confirmation survives configuration
    // changes.
    if (clearConfirmVisible) {
        // Dismissing the dialog flips the flag back, which also forces the entries above to be
        // re-read.
        Dialog(onDismissRequest = { clearConfirmVisible = false }) {
            val colors = Kin4ikTheme.colors
            Column(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .fillMaxWidth()
                    .background(colors.surface, RoundedCornerShape(18.dp))
                    .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = stringResource(R.string.history_clear_confirm_title),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = stringResource(R.string.history_clear_confirm_description),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Cancel only hides the dialog and leaves the store untouched.
                    KinPrimaryButton(onClick = { clearConfirmVisible = false }) {
                        Text(stringResource(R.string.history_clear_cancel))
                    }
                    // clear() runs before the flag is reset, so the re-read triggered by
                    // clearConfirmVisible changing sees the already cleared store and the grid
                    // switches to the empty state.
                    KinSecondaryButton(
                        onClick = {
                            continueWatchingStore.clear()
                            clearConfirmVisible = false
                        }
                    ) {
                        Text(stringResource(R.string.history_clear_confirm))
                    }
                }
            }
        }
    }
}
