/*
 * Remembers one mirror domain; get may return null when none is known.
 */
package com.welmevex.tv.data.mirror

interface MirrorCache {
    fun get(): String?

    fun put(domain: String)
}
