/*
 * Player control item that, on click, first reports an interaction and then asks for the episodes
 * menu to open.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class EpisodesMenuItem(private val onInteraction: () -> Unit, private val onOpenEpisodesMenu: () -> Unit) {

    @Composable
    operator fun LazyItemScope.invoke() {
        PlayerControlButton(onClick = {
                    onInteraction()
                    onOpenEpisodesMenu()
                }) {
        }
    }
}
