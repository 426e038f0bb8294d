/*
 * Turns a nullable movie stream into preview requests. Nulls are dropped, consecutive repeats are
 * skipped, and a movie is emitted only after 180 ms pass with no newer one.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Movie

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

const val CATALOG_PREVIEW_DEBOUNCE_MS = 180L

@OptIn(FlowPreview::class)
fun catalogPreviewFlow(source: Flow<Movie?>): Flow<Movie> =
    source.filterNotNull()
        .distinctUntilChanged()
        .debounce(CATALOG_PREVIEW_DEBOUNCE_MS)
