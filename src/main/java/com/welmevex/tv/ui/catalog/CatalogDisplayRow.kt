/*
 * Models the catalog row kinds, each with a key. Content, Loading and Error rows use the category
 * name, and the Continue row uses a fixed key.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.library.ContinueWatchingEntry
import com.welmevex.tv.data.model.Category

sealed interface CatalogDisplayRow {
    /**
     * Loading, Content and Error rows for one category share a key, so a row keeps its key as it
     * moves between those states.
     */
    val key: String

    data class Content(val category: Category, val state: CategoryRowState) : CatalogDisplayRow {
        override val key: String get() = category.name
    }

    data class Continue(val entries: List<ContinueWatchingEntry>) : CatalogDisplayRow {
        override val key: String get() = "continue"
    }

    data class Loading(val category: Category) : CatalogDisplayRow {
        override val key: String get() = category.name
    }

    data class Error(val category: Category, val message: String) : CatalogDisplayRow {
        override val key: String get() = category.name
    }
}
