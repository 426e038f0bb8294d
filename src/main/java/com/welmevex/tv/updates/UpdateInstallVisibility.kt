/*
 * Holds a process-wide volatile flag that the result receiver reads to tell whether the app is
 * visible.
 */
package com.welmevex.tv.updates

object UpdateInstallVisibility {
    @Volatile
    private var visible: Boolean = false
    val appVisible: Boolean get() = visible

    fun setAppVisible(visible: Boolean) {
        this.visible = visible
    }
}
