/*
 * Suspends until the WebView stream resolver grants a resolve slot.
 */
package com.welmevex.tv.ui.player

import com.welmevex.tv.data.stream.WebViewStreamResolver

internal suspend fun waitForResolveSlot() {
    WebViewStreamResolver.awaitResolveSlot()
}
