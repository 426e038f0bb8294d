package com.welmevex.tv.ui.player.components

import android.view.LayoutInflater
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.welmevex.tv.R

/**
 * The video of [player] in a media3 PlayerView (R.layout.view_player) with no controller of its
 * own and no focus, so keys reach the player screen. [resizeMode] 0 fits, 4 zooms.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun PlayerVideoSurface(
    player: ExoPlayer?,
    resizeMode: Int,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { context ->
            LayoutInflater.from(context).inflate(R.layout.view_player, null, false)
        },
        modifier = modifier.fillMaxSize(),
        update = { root ->
            val view = root.findViewById<PlayerView>(R.id.player_view)!!
            view.useController = false
            view.isFocusable = false
            view.resizeMode = resizeMode
            if (view.player !== player) view.player = player
        },
    )
}
