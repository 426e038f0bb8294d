/*
 * Wraps the container's account API URL update as a two-argument function, passing the URL and
 * default flag through unchanged.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.AppContainer

internal class AccountApiUrlUpdater(
    private val appContainer: AppContainer,
) : (String, Boolean) -> Unit {
    override fun invoke(url: String, isDefault: Boolean) = appContainer.updateAccountApiUrl(url, isDefault)
}
