/*
 * Issues increasing load ids along with a loading flag. A non-user beginLoad is refused while
 * loading, but a user action starts a new id anyway. Completion calls clear the flag only for the
 * current id, and reset returns the id to 0, which isCurrent never accepts.
 */
package com.welmevex.tv.ui.player

/**
 * Ensures that stale playback callbacks cannot mutate a newer Player session.
 */
class PlayerLoadGate {
    var currentLoadId: Long = 0
        private set
    var isLoading: Boolean = false
        private set

    fun beginLoad(isUserAction: Boolean = false): Long? {
        if (isLoading && !isUserAction) return null
        val loadId = ++currentLoadId
        isLoading = true
        return loadId
    }

    fun isCurrent(loadId: Long): Boolean = loadId > 0 && loadId == currentLoadId

    fun isStale(loadId: Long): Boolean = !isCurrent(loadId)

    fun onPlaybackStarted(loadId: Long = currentLoadId) {
        if (loadId == currentLoadId) isLoading = false
    }

    fun onError(loadId: Long = currentLoadId) {
        if (loadId == currentLoadId) isLoading = false
    }

    fun onTimeout(loadId: Long = currentLoadId) {
        if (loadId == currentLoadId) isLoading = false
    }

    fun reset() {
        isLoading = false
        currentLoadId = 0L
    }
}
