/*
 * Turns a list index into the content type of the category at that index.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Category

private class ItemContentTypeLookup(
    private val contentType: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
