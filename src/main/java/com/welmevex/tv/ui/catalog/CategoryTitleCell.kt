/*
 * Draws a category heading inside a grid cell, using the theme's primary text colour and the large
 * title style.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.ui.theme.Kin4ikTheme

internal class CategoryTitleCell(
    private val categoryTitle: String
)  {
    /**
     * Declared as a LazyGridItemScope extension, so it can only be called from inside a grid item
     * block.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        Text(
            text = categoryTitle,
            color = Kin4ikTheme.colors.textPrimary,
            style = MaterialTheme.typography.titleLarge
        )
    }
}
