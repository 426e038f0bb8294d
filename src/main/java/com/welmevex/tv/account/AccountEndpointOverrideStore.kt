/*
 * Reads and writes a single saved override URL; read may return null.
 */
package com.welmevex.tv.account

interface AccountEndpointOverrideStore {
    fun read(): String?

    fun write(url: String)
}
