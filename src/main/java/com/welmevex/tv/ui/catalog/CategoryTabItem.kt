/*
 * Draws one selectable category tab inside a lazy list. The label comes from a string resource,
 * and the tab's colours, weight and semantics follow whether it matches the shared
 * selected-category state. A click writes that state and then notifies the caller.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.data.model.Category
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.theme.KinDimensions

@Composable
internal fun LazyItemScope.CategoryTabItem(
    category: Category,
    selectedCategory: MutableState<Category>,
    onCategorySelected: (Category) -> Unit,
    dims: KinDimensions,
) {
    val titleRes = categoryTitleRes(category)
    val title = stringResource(titleRes)
    // The value is read from shared state, so changing the selection anywhere recomposes every
    // tab's colours and semantics.
    val isSelected = selectedCategory.value == category

    Row(
        modifier = Modifier
            .semantics {
                // Screen readers hear the resolved title and are told that this is a tab and
                // whether it is selected.
                contentDescription = title
                this.selected = isSelected
                role = Role.Tab
            }
            .background(
                color = if (isSelected) Kin4ikTheme.colors.brand else Kin4ikTheme.colors.surfaceElevated,
                shape = MaterialTheme.shapes.medium,
            )
            .clickable {
                // Clicking the same category instance changes nothing and does not call
                // onCategorySelected. Otherwise the state is stored first, so the callback runs
                // after the selection has already changed.
                if (selectedCategory.value !== category) {
                    selectedCategory.value = category
                    onCategorySelected(category)
                }
            }
            .padding(horizontal = dims.spaceMd, vertical = dims.spaceSm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A selected tab gets black bold text on the brand colour, and the others get
        // primary-coloured medium text, always on one line.
        Text(
            text = title,
            color = if (isSelected) Color.Black else Kin4ikTheme.colors.textPrimary,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}
