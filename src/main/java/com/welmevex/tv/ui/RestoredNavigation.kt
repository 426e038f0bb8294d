package com.welmevex.tv.ui

/** Captures the restored back stack and the playback request id consumed while restoring it. */
data class RestoredNavigation(
    val stack: List<Screen>,
    val consumedPlaybackRequestId: Long,
)
