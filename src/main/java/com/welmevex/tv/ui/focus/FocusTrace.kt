package com.welmevex.tv.ui.focus

/**
 * Focus and lifecycle trace hooks for TV screens; every hook is a no-op.
 */
object FocusTrace {
    private const val TAG = "Welmevex"

    fun composition(target: String, phase: String) {
    }

    /**
     * result and error default to null, so callers may pass only target and phase.
     */
    fun request(target: String, phase: String, result: String? = null, error: String? = null) {

    }

    fun navigation(from: String, to: String) {

    }

    fun focus(target: String, focused: Boolean) {

    }

    fun dpad(screen: String, keyCode: Int) {

    }
}
