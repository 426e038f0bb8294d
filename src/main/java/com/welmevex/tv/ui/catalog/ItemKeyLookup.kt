/*
 * Turns a list index into the key of the category at that index.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Category

private class ItemKeyLookup(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
