/*
 * State update that clears results, applied query and error, and marks the session as loading.
 */
package com.welmevex.tv.ui.search

private object RequestImmediatelyUpdate : (SearchSessionState) -> SearchSessionState {
    override fun invoke(current: SearchSessionState): SearchSessionState =
        current.copy(results = emptyList(), appliedQuery = null, isLoading = true, error = null)
}
