/*
 * Gate action that calls prepare with the stored seek position, then reports true.
 */
package com.welmevex.tv.ui.player

internal class ExoStreamStartAction(
    private val prepare: (Long) -> Unit,
    private val seekToMs: Long,
) : () -> Boolean {
    override fun invoke(): Boolean {
        prepare(seekToMs)
        return true
    }
}
