// Stand-in for the TV foundation library (androidx.tv:tv-foundation), which cannot be had here: the
// lazy row and column the app calls, handed on to compose foundation's LazyRow and LazyColumn. The
// scopes are types of their own, so a file importing both the compose and these `items` stays
// unambiguous.
package androidx.tv.foundation.lazy.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyScopeMarker
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The receiver of an item's content. */
@LazyScopeMarker
interface TvLazyListItemScope

/** The receiver of a TV lazy list's content, where its items are declared. */
@LazyScopeMarker
interface TvLazyListScope {
    fun item(key: Any? = null, content: @Composable TvLazyListItemScope.() -> Unit)

    fun items(count: Int, key: ((index: Int) -> Any)? = null, itemContent: @Composable TvLazyListItemScope.(index: Int) -> Unit)
}

/** One item per element of items, keyed by key when given. */
inline fun <T> TvLazyListScope.items(
    items: List<T>,
    noinline key: ((item: T) -> Any)? = null,
    crossinline itemContent: @Composable TvLazyListItemScope.(item: T) -> Unit,
) = items(items.size, key?.let { { index: Int -> it(items[index]) } }) { itemContent(items[it]) }

private object ItemScope : TvLazyListItemScope

private class ListScope(private val scope: LazyListScope) : TvLazyListScope {
    override fun item(key: Any?, content: @Composable TvLazyListItemScope.() -> Unit) =
        scope.item(key) { ItemScope.content() }

    override fun items(count: Int, key: ((index: Int) -> Any)?, itemContent: @Composable TvLazyListItemScope.(index: Int) -> Unit) =
        scope.items(count, key) { ItemScope.itemContent(it) }
}

@Composable
fun TvLazyRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: TvLazyListScope.() -> Unit,
) = LazyRow(modifier, contentPadding = contentPadding, horizontalArrangement = horizontalArrangement) {
    ListScope(this).content()
}

@Composable
fun TvLazyColumn(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: TvLazyListScope.() -> Unit,
) = LazyColumn(modifier, verticalArrangement = verticalArrangement) {
    ListScope(this).content()
}
