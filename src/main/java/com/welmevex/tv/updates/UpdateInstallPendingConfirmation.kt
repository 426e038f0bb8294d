/*
 * Keeps one confirmation Intent in memory, tagged with a session and nonce. save replaces the
 * previous one, get returns it only for the exact pair, and clear drops it by session alone.
 */
package com.welmevex.tv.updates

import android.content.Intent

internal object UpdateInstallPendingConfirmation {
    private var request: Pair<Int, String>? = null
    private var intent: Intent? = null

    @Synchronized
    fun save(session: Int, nonce: String, confirmation: Intent) {
        request = session to nonce
        intent = confirmation
    }

    @Synchronized
    fun get(session: Int, nonce: String): Intent? = intent
        ?.takeIf { request == (session to nonce) }

    @Synchronized
    fun clear(session: Int) {
        if (request?.first == session) {
            request = null
            intent = null
        }
    }
}
