/*
 * Deferred action asking the holder's controller to load a URL with a given load id; the referer
 * is read when invoked, not when constructed.
 */
package com.welmevex.tv.ui.player

internal class LoadControllerAction(
    private val holder: PlayerStateHolder,
    private val url: String,
    private val loadId: Long,
) : () -> Unit {
    override fun invoke() {
        holder.controller.load(
            url,
            holder.refererUrl,
            loadId,
        )
    }
}
