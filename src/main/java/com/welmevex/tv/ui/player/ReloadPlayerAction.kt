/*
 * Gated retry that saves the position and reloads the page session from the active iframe URL.
 */
package com.welmevex.tv.ui.player

internal class ReloadPlayerAction(private val holder: PlayerStateHolder) : () -> Boolean {
    override fun invoke(): Boolean {
        holder.savePositionState()
        holder.resolveBusy = false
        // With no iframe URL it returns false; a zero position resumes with null.
        val iframeUrl = holder.activeIframeUrl ?: return false
        holder.loadPlayer(iframeUrl, holder.currentPos.takeIf { it > 0L })
        return true
    }
}
