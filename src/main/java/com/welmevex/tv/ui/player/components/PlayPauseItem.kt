/*
 * Square, icon-only player button that toggles playback: a click reports an interaction first and
 * then calls the toggle callback. Its icon and description follow isPlaying, and the
 * caller-supplied FocusRequester lets the caller move focus onto this button.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import com.welmevex.tv.R

@OptIn(ExperimentalTvMaterial3Api::class)
private class PlayPauseItem(private val onInteraction: () -> Unit, private val onPlayPauseToggle: () -> Unit, private val playPauseFocusRequester: FocusRequester, private val isPlaying: Boolean) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The FocusRequester is attached to this button, so the caller must request focus through
        // that same instance, and only after the item is composed, since a requester with nothing
        // attached cannot focus.
        PlayerControlButton(onClick = {
                onInteraction()
                onPlayPauseToggle()
            }, modifier = Modifier
                .size(PlayerControlHeight)
                .focusRequester(playPauseFocusRequester), iconOnly = true,
            content = {
                        Icon(
                            painter = painterResource(id = if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play),
                            contentDescription = if (isPlaying) "Пауза" else "Воспроизвести",
                            modifier = Modifier.size(24.dp)
                        )
                    })
    }
}
