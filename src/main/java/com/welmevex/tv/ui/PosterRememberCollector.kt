/*
 * Flow collector that passes each emitted list of (page URL, poster URL) pairs to the account
 * library's rememberPosters.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.AppContainer
import kotlinx.coroutines.flow.FlowCollector

class PosterRememberCollector(private val appContainer: AppContainer) :
    FlowCollector<List<Pair<String, String>>> {
    override suspend fun emit(value: List<Pair<String, String>>) {
        appContainer.accountLibrary.rememberPosters(value)
    }
}
