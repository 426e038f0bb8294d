/*
 * Maps a category to its name wherever a plain function is expected.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Category

object CategoryNameLookup : (Category) -> String {
    override fun invoke(category: Category): String = category.name
}
