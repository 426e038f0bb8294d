/*
 * Player event listener that keeps the shared PlayerStateHolder in step with ExoPlayer and drives
 * recovery. Each callback writes a tagged entry to the legacy playback log under the holder's exo
 * probe load id. The first frame resets end-of-episode state, READY delivers a queued quality
 * notice and marks the current episode selected, and ENDED calls onPlaybackEnded once per playback
 * end. Errors take one of two paths: decoder init failures record the failed quality and restart
 * on a fallback quality through the playback source gate, while other errors reload the page
 * session only while exoErrorRetried is false; when neither path can go on, the load is closed as
 * failed.
 */
package com.welmevex.tv.ui.player

import android.os.Build
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.stream.WebViewStreamResolver

internal class PlayerPlaybackListener(
    private val holder: PlayerStateHolder,
    private val player: ExoPlayer,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        // A rendered first frame means playback is under way again, so the ended flag, the
        // auto-advance countdown and the near-end flag are cleared, letting a later STATE_ENDED
        // reach onPlaybackEnded.
        holder.endHandled = false
        holder.autoAdvanceCountdown = 0
        holder.nearEpisodeEnd = false
        holder.playbackIntent.onFirstVideoFrame()
        holder.logLegacyPlayback(holder.exoProbeLoadId, "exo_first_frame", "quality=${holder.currentQuality}")
        logPlaybackMemory("first-frame", holder.currentQuality)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        holder.logLegacyPlayback(holder.exoProbeLoadId, "exo_video_size", "size=${videoSize.width}x${videoSize.height}")
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Maps the state constant to a readable label for the log; any value outside the four
        // Player states becomes unknown.
        val stateLabel = when (playbackState) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "unknown"
        }
        holder.logLegacyPlayback(
            holder.exoProbeLoadId,
            "exo_state",
            "state=$stateLabel playWhenReady=${player.playWhenReady}",
        )
        if (playbackState == Player.STATE_READY) {
            holder.applyRecovery(PlaybackRecoveryEvent.Ready)
            // A queued initial-quality notice is consumed on READY: it is cleared before use so a
            // later READY does not show it again, and its requested and selected heights are kept
            // as the last notice shown.
            holder.pendingInitialQualityNotice?.let { notice ->
                holder.pendingInitialQualityNotice = null
                holder.lastInitialQualityNotice = notice.requestedHeight to notice.selectedHeight
                holder.applyRecovery(PlaybackRecoveryEvent.InitialPolicyNotice(notice.message))
            }
            holder.seriesInfo?.let {
                // Only series content is marked, and a zero season or episode skips the mark.
                if (holder.currentSeason > 0 && holder.currentEpisode > 0) {
                    holder.episodeWatchStore.markSelected(
                        holder.movieId,
                        EpisodeId(holder.currentSeason, holder.currentEpisode),
                    )
                }
            }
        }
        // endHandled makes onPlaybackEnded run once per end; onRenderedFirstFrame clears it again.
        if (playbackState == Player.STATE_ENDED && !holder.endHandled) {
            holder.endHandled = true
            holder.onPlaybackEnded()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        holder.logLegacyPlayback(holder.exoProbeLoadId, "exo_playing", "playing=$isPlaying")
        Log.d("Welmevex", "ExoPlayer isPlaying=$isPlaying quality=${holder.currentQuality}")
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Every playWhenReady change is forwarded, whatever the reason code.
        holder.playbackIntent.onPlayerChange(playWhenReady)
    }

    /**
     * Checks at most three levels of the cause chain for an HTTP invalid-response exception and
     * returns its status, or null. Example: PlaybackException caused by an IOException, which is
     * caused by InvalidResponseCodeException(404), returns 404 at depth 1; a fourth-level cause is
     * never inspected.
     */
    fun findHttpResponseCode(error: PlaybackException): Int? {
        var cause = error.cause
        var depth = 0
        while (cause != null && depth < 3) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                return cause.responseCode
            }
            cause = cause.cause
            depth++
        }
        return null
    }

    // Decoder init failures step down the quality; other errors reload the page session once.
    override fun onPlayerError(error: PlaybackException) {
        // The HTTP status is logged when found, otherwise as http=null, before any recovery
        // decision.
        holder.logLegacyPlayback(
            holder.exoProbeLoadId,
            "exo_error",
            "code=${error.errorCodeName} http=${findHttpResponseCode(error)}",
        )
        Log.e("Welmevex", "ExoPlayer error: ${error.errorCodeName} (${error.errorCode})", error)
        // The diagnostic joins the error with the current video format and the device make, model
        // and SDK level, and goes to logcat only.
        val diagnostic = buildPlaybackErrorDiagnostic(
            error,
            player.videoFormat,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.SDK_INT,
        )
        Log.e("Welmevex", diagnostic)
        val errorCode = error.errorCode
        if (errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
            val failureKind = classifyPlaybackFailure(error)
            // Quality 0 is never added, while positive qualities accumulate across decoder
            // failures. For example, failures at 1080 and then 720 pass {1080, 720} to
            // chooseDecoderFallbackQuality.
            if (holder.currentQuality > 0) {
                holder.decoderFailedQualities = holder.decoderFailedQualities + holder.currentQuality
            }
            val fallbackQuality = chooseDecoderFallbackQuality(
                holder.currentQuality,
                holder.streamQualities(holder.currentAudioLabel),
                holder.decoderFailedQualities,
            )
            // A fallback is tried only when a quality is chosen and a stream URL can be built for
            // it with the current audio label.
            val fallbackUrl = fallbackQuality?.let { quality ->
                holder.buildStreamUrl(quality, holder.currentAudioLabel)
            }
            if (fallbackQuality != null && fallbackUrl != null) {
                // Resume from the later of the holder's saved position and the player's own, never
                // below zero; saved 95000 and player 0 gives 95000 ms.
                val resumePosition = maxOf(holder.currentPos, player.currentPosition).coerceAtLeast(0L)
                Log.w(
                    "Welmevex",
                    "Decoder init fallback: ${holder.currentQuality} -> $fallbackQuality failed=${holder.decoderFailedQualities.sortedDescending()}",
                )
                // The notice is built while currentQuality still holds the failed quality, because
                // FallbackStartAction changes it only when it runs.
                holder.applyRecovery(
                    PlaybackRecoveryEvent.FallbackStarted(
                        fallbackMessage(holder.currentQuality, fallbackQuality, failureKind),
                    ),
                )
                // When the gate returns false, the fallback did not run, so the playback intent's
                // source reload is cancelled.
                val started = holder.playbackSourceGate.execute(
                    PlaybackSourceAction.DECODER_FALLBACK,
                    false,
                    FallbackStartAction(
                        holder = holder,
                        nextQuality = fallbackQuality,
                        player = player,
                        fallbackUrl = fallbackUrl,
                        resumePosition = resumePosition,
                    ),
                )
                if (!started) {
                    holder.playbackIntent.cancelSourceReload()
                }
            } else {
                // No fallback left: cancel the reload, report the exhausted state, close the
                // current load as failed and clear resolveBusy.
                holder.playbackIntent.cancelSourceReload()
                holder.applyRecovery(PlaybackRecoveryEvent.Exhausted(exhaustedPlaybackMessage()))
                holder.loadGate.onError(holder.loadGate.currentLoadId)
                holder.resolveBusy = false
            }
        } else {
            val httpCode = findHttpResponseCode(error)
            // The flag is set before the gate runs, so a refused reload still uses up the single
            // retry; during the resolver's CDN cooldown no reload is tried.
            if (!holder.exoErrorRetried && !WebViewStreamResolver.isInCdnCooldown()) {
                holder.exoErrorRetried = true
                Log.w("Welmevex", "ExoPlayer error (http=$httpCode), reloading page session once")
                val reloadStarted = holder.playbackSourceGate.execute(
                    PlaybackSourceAction.RETRY,
                    false,
                    ReloadPlayerAction(holder),
                )
                if (!reloadStarted) {
                    holder.playbackIntent.cancelSourceReload()
                }
            } else {
                // With the retry used up or the CDN cooling down, the failure is terminal: the
                // message carries the error code name and a prompt to retry, and the load is
                // closed as in the decoder path.
                holder.playbackIntent.cancelSourceReload()
                holder.applyRecovery(
                    PlaybackRecoveryEvent.TerminalFailure(
                        "Ошибка воспроизведения: ${error.errorCodeName}. Нажмите «Повторить».",
                    ),
                )
                holder.loadGate.onError(holder.loadGate.currentLoadId)
                holder.resolveBusy = false
            }
        }
    }
}
