/*
 * Each call yields a new Compose state holder for the selected category, starting at Category.NEW.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.welmevex.tv.data.model.Category

internal object SelectedCategoryState : () -> MutableState<Category> {
    override fun invoke(): MutableState<Category> = mutableStateOf(Category.NEW)
}
