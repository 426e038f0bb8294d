/*
 * Records one page-URL to poster-URL pair with the account library by wrapping it in a one-item
 * list.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.AppContainer

private class PosterRememberer(
    private val appContainer: AppContainer
) : (String, String) -> Unit {
    override fun invoke(page: String, poster: String) {
        appContainer.accountLibrary.rememberPosters(listOf(page to poster))
    }
}
