package com.welmevex.tv.updates

object UpdateInstallVisibility {
    /**
     * Volatile, so a write made on one thread is seen by a reader on another.
     */
    @Volatile
    var appVisible: Boolean = false
}
