/*
 * Grid item showing a secondary button with a fixed label; each click runs SecondaryLoadMoreAction
 * to request the row's next page.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.ui.common.KinSecondaryButton

internal class SecondaryLoadMoreItem(
    private val onLoadPage: (Category, Int) -> Unit,
    private val row: CatalogDisplayRow
)  {
    @Composable
    fun LazyGridItemScope.Content() {
        // The action is built from the row this item holds, so the requested page follows that
        // row's state.page.
        KinSecondaryButton(
            onClick = SecondaryLoadMoreAction(onLoadPage, row)
        ) {
            Text("Показать еще")
        }
    }
}
