/*
 * Applies a caller-supplied transform to the current search session: it reads the session through
 * getSearchSession, runs the transform on it, and writes the result back with setSearchSession.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableState

import com.welmevex.tv.ui.search.SearchSessionState

internal class SearchSessionUpdater(
    private val searchSessionDelegate: MutableState<SearchSessionState>,
) : (SearchSessionState.() -> SearchSessionState) -> Unit {
    override fun invoke(transform: SearchSessionState.() -> SearchSessionState) =
        setSearchSession(searchSessionDelegate, getSearchSession(searchSessionDelegate).transform())
}
