/*
 * Initial-playback gate action that does nothing and always returns true.
 */
package com.welmevex.tv.ui.player

internal object StartInitialPlaybackAction : () -> Boolean {
    override fun invoke(): Boolean = true
}
