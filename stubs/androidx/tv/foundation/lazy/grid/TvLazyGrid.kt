// Stand-in for the TV foundation library (androidx.tv:tv-foundation), which cannot be had here: the
// lazy vertical grid and its state that the app calls, handed on to compose foundation's
// LazyVerticalGrid. The scopes are types of their own, so a file importing both the compose and
// these `itemsIndexed` stays unambiguous.
package androidx.tv.foundation.lazy.grid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyScopeMarker
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** How the grid splits its width into columns. */
sealed class TvGridCells {
    internal abstract val cells: GridCells

    /** count columns of equal width. */
    class Fixed(count: Int) : TvGridCells() {
        override val cells: GridCells = GridCells.Fixed(count)
    }
}

/** How many columns of its line an item takes. */
@JvmInline
value class TvGridItemSpan(val currentLineSpan: Int)

/** The receiver of a span function. */
@LazyScopeMarker
interface TvLazyGridItemSpanScope

/** The receiver of an item's content. */
@LazyScopeMarker
interface TvLazyGridItemScope

/** The receiver of a TV lazy grid's content, where its items are declared. */
@LazyScopeMarker
interface TvLazyGridScope {
    fun items(count: Int, key: ((index: Int) -> Any)? = null, itemContent: @Composable TvLazyGridItemScope.(index: Int) -> Unit)
}

/** One item per element of items, keyed by key when given; the content gets index and element. */
inline fun <T> TvLazyGridScope.itemsIndexed(
    items: List<T>,
    noinline key: ((index: Int, item: T) -> Any)? = null,
    crossinline itemContent: @Composable TvLazyGridItemScope.(index: Int, item: T) -> Unit,
) = items(items.size, key?.let { { index: Int -> it(index, items[index]) } }) { itemContent(it, items[it]) }

private object ItemScope : TvLazyGridItemScope

private class GridScope(private val scope: LazyGridScope) : TvLazyGridScope {
    override fun items(count: Int, key: ((index: Int) -> Any)?, itemContent: @Composable TvLazyGridItemScope.(index: Int) -> Unit) =
        scope.items(count, key) { ItemScope.itemContent(it) }
}

/** The scroll position of a TV lazy grid, read and moved through compose's grid state. */
class TvLazyGridState internal constructor(internal val state: LazyGridState) {
    /** The items laid out now, visibleItemsInfo among them. */
    val layoutInfo: LazyGridLayoutInfo get() = state.layoutInfo

    /** Moves at once so that the item at index is the first visible. */
    suspend fun scrollToItem(index: Int) = state.scrollToItem(index)
}

@Composable
fun rememberTvLazyGridState(): TvLazyGridState {
    val state = rememberLazyGridState()
    return remember(state) { TvLazyGridState(state) }
}

@Composable
fun TvLazyVerticalGrid(
    columns: TvGridCells,
    modifier: Modifier = Modifier,
    state: TvLazyGridState = rememberTvLazyGridState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: TvLazyGridScope.() -> Unit,
) = LazyVerticalGrid(
    columns = columns.cells,
    modifier = modifier,
    state = state.state,
    contentPadding = contentPadding,
    verticalArrangement = verticalArrangement,
    horizontalArrangement = horizontalArrangement,
) {
    GridScope(this).content()
}
