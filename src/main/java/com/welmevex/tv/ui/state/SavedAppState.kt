/*
 * Persisted route stack, format version and last consumed playback request id.
 */
package com.welmevex.tv.ui.state

data class SavedAppState(
    val version: Int = CURRENT_VERSION,
    val stack: List<SavedRoute>,
    val consumedPlaybackRequestId: Long = 0,
) { companion object { const val CURRENT_VERSION: Int = 2 } }
