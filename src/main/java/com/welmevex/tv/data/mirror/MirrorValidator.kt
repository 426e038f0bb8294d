package com.welmevex.tv.data.mirror

/**
 * Checks whether a mirror base URL can serve a page.
 */
interface MirrorValidator {
    /**
     * An exception thrown here makes MirrorRepository skip that discovery step.
     */
    suspend fun isAlive(baseUrl: String): Boolean
}
