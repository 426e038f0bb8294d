/*
 * Holds the last domain passed to put in a volatile field, so other threads see it.
 */
package com.welmevex.tv.data.mirror

class InMemoryMirrorCache(
    @Volatile private var cachedDomain: String? = null
) : MirrorCache {
    override fun get(): String? = cachedDomain

    override fun put(domain: String) {
        cachedDomain = domain
    }
}
