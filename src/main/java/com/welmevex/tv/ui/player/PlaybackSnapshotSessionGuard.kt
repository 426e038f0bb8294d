/*
 * Keeps one active token and movie key, and accepts only that same token instance together with an
 * equal key.
 */
package com.welmevex.tv.ui.player

internal class PlaybackSnapshotSessionGuard {
    private var active: Any? = null
    private var movieKey: String? = null

    fun begin(key: String): Any = Any().also { token -> activate(token, key) }

    fun activate(token: Any, key: String) {
        active = token
        movieKey = key
    }

    fun accepts(token: Any, key: String): Boolean = active === token && movieKey == key
}
