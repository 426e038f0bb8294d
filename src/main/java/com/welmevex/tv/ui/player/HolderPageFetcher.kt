/*
 * Bridges proxy page-fetch requests to the holder's controller, passing along the proxy's own
 * port.
 */
package com.welmevex.tv.ui.player

import com.welmevex.tv.data.stream.LocalStreamProxy

internal class HolderPageFetcher(private val holder: PlayerStateHolder) : LocalStreamProxy.PageFetcher {
    override fun startFetch(id: Int, url: String) {
        holder.controller.fetchViaPage(id, url, holder.proxy.port)
    }
}
