package com.welmevex.tv.data.resume

/**
 * Stores the last-known playback position per content id.
 */
interface ResumeStore {
    /** Persist [positionMs] for [movieId], overwriting any prior value. */
    fun save(movieId: String, positionMs: Long)

    /**
     * Load the saved position for [movieId].
     *
     * @return the resume position in ms, or `null` if nothing has been
     *   saved for this id.
     */
    fun load(movieId: String): Long?

    /**
     * Drop any stored position for [movieId].
     */
    fun clear(movieId: String)
}
