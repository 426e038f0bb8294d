/*
 * Renders one search-history chip per list index as a button labelled with the entry text, cut to
 * one ellipsized line. A click first passes the entry to commitSearch, then either re-requests the
 * current query at once or hands the entry to updateQuery, depending on whether the entry
 * normalizes to the trimmed query. Focus requesters are kept in the caller-owned chipRequesters
 * map, so the same requester is reused across recompositions.
 */
package com.welmevex.tv.ui.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.data.search.SearchHistoryStore
import com.welmevex.tv.ui.common.KinSecondaryButton

import java.util.Locale

private class SearchChipItem(
    private val items: List<String>,
    private val chipRequesters: MutableMap<String, FocusRequester>,
    private val trimmedQuery: String,
    private val searchHistory: SearchHistoryStore,
    private val historyItems: MutableState<List<String>>,
    private val onUpdateSession: ((SearchSessionState) -> SearchSessionState) -> Unit,
    private val requestEpoch: MutableIntState,
    private val immediateEpoch: MutableIntState,
    private val pendingFocusAfterSubmit: MutableState<Boolean>,
    private val voiceNotice: MutableState<String?>,
) {
    /**
     * itemIndex must be a valid index into items, otherwise the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: TvLazyListItemScope,
        itemIndex: Int,
    ) {
        val value = items[itemIndex]
        // The root locale keeps keys independent of device language, so "Dune" and "DUNE" map to
        // one key and share a single focus requester.
        val chipKey = value.lowercase(Locale.ROOT)
        val onClick: () -> Unit = {
            commitSearch(searchHistory, historyItems, value)
            if (normalizedSearchQuery(value) == trimmedQuery) {
                requestImmediately(
                    query = trimmedQuery,
                    onUpdateSession = onUpdateSession,
                    requestEpoch = requestEpoch,
                    immediateEpoch = immediateEpoch,
                )
            } else {
                updateQuery(
                    query = value,
                    onUpdateSession = onUpdateSession,
                    pendingFocusAfterSubmit = pendingFocusAfterSubmit,
                    voiceNotice = voiceNotice,
                    requestEpoch = requestEpoch,
                )
            }
        }
        // One focus requester per chip, keyed by the lower-cased query text.
        val focusRequester = chipRequesters.getOrPut(chipKey) { FocusRequester() }
        KinSecondaryButton(
            onClick = onClick,
            modifier = Modifier.focusRequester(focusRequester),
        ) {
            Text(
                text = value,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
