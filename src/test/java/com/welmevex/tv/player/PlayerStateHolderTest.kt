/*
 * Drives the player's state holder under Robolectric: each test composes it inside a real
 * ComponentActivity, waits for its ExoPlayer, feeds that player a silent WAV served over loopback
 * HTTP, then acts through the holder's key handling or its state fields. Robolectric's main looper
 * only moves when told to, so every wait advances it in small steps while real threads (HTTP
 * servers, playback) keep running. Activity, servers and the SiteStandIn instance belong to one
 * test and are torn down in closePlayer, which also drains the holder's coroutines before the next
 * test composes.
 */
package com.welmevex.tv.player

import android.os.Looper
import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.common.MediaItem
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.finishOnMainLooper
import com.welmevex.tv.data.library.InMemoryContinueWatchingStore
import com.welmevex.tv.data.library.InMemoryEpisodeWatchStore
import com.welmevex.tv.data.resume.InMemoryResumeStore
import com.welmevex.stubs.site.SiteStandIn
import com.welmevex.tv.ui.player.PlayerStateHolder
import com.welmevex.tv.ui.player.rememberPlayerStateHolder
import fi.iki.elonen.NanoHTTPD
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayerStateHolderTest {
    private val resumeStore = InMemoryResumeStore()
    private val episodeWatchStore = InMemoryEpisodeWatchStore()
    private val continueWatchingStore = InMemoryContinueWatchingStore()
    /**
     * Set by openPlayer and read by closePlayer, so teardown can destroy whatever the test opened;
     * both stay null in a test that never opens the player.
     */
    private var activity: ActivityController<ComponentActivity>? = null
    private var holder: PlayerStateHolder? = null

    private val servers = mutableListOf<NanoHTTPD>()
    private val site = SiteStandIn().start()

    @After
    fun closePlayer() {
        activity?.pause()?.stop()?.destroy()
        servers.forEach { it.stop() }
        site.stop()
        // Lets the player's last coroutines and Compose's pending frame run, so the next test's composition gets its frames.
        finishOnMainLooper(holder?.coroutineScope, Duration.ofSeconds(5))
    }

    private fun openPlayer(iframeUrl: String?, movieId: String = MOVIE_ID): PlayerStateHolder {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller
        controller.get().setContent {
            holder = rememberPlayerStateHolder(
                isTv = true,
                title = "Фильм",
                iframeUrl = iframeUrl,
                refererUrl = "http://127.0.0.1/",
                movieId = movieId,
                startPositionMs = 0L,
                resumeStore = resumeStore,
                continueWatchingStore = continueWatchingStore,
                episodeWatchStore = episodeWatchStore,
                okHttpClient = OkHttpClient(),
                sessionHttpClient = OkHttpClient(),
                onBack = {},
            )
        }
        // Waits for the holder's ExoPlayer, which needs at least one composition pass on the main
        // looper; once this returns holder is non-null, so the !! below holds.
        waitUntil { holder?.exoPlayer != null }
        return holder!!
    }

    /**
     * Polls condition, advancing the paused main looper by stepMs of virtual time per round and
     * sleeping 5 ms of real time so network and playback threads can post their results; fails
     * with "timed out" once timeoutMs of wall-clock time (15 s by default) has passed.
     */
    private fun waitUntil(timeoutMs: Long = 15_000, stepMs: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
    }

    /** Serves [bytes] at every path over loopback HTTP. */
    private fun serve(bytes: ByteArray, path: String): String {
        // Port 0 lets the OS pick a free port, read back after start; the session's path is
        // ignored, so path only shapes the returned URL.
        val server = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession): Response =
                newFixedLengthResponse(Response.Status.OK, "application/octet-stream", bytes.inputStream(), bytes.size.toLong())
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.listeningPort}/$path"
    }

    /** A silent WAV of [seconds] s: ExoPlayer learns its duration without a decoder. */
    private fun silentWavUrl(seconds: Int): String {
        // A 44-byte PCM header for mono 8-bit audio at 8000 Hz, so one byte is one sample and the
        // data length is rate × seconds: 15 s gives 120 000 bytes and a RIFF size field of 120
        // 036.
        val rate = 8000
        val data = rate * seconds
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data)
        return serve(header.array() + ByteArray(data) { 0x80.toByte() }, "silence.wav")
    }

    private fun playStream(holder: PlayerStateHolder, url: String) {
        val player = holder.exoPlayer!!
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        waitUntil { holder.durationMs > 0L }
    }

    /** A short press with the controls hidden (as 5 s after the last input): the D-pad seeks. */
    private fun press(holder: PlayerStateHolder, keyCode: Int) {
        // Forced hidden on every press, so each one goes down the seek path rather than the one
        // taken while the controls are shown.
        holder.isOverlayVisible = false
        holder.handlePreviewKeyEvent(KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, keyCode)))
        holder.handlePreviewKeyEvent(KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_UP, keyCode)))
    }

    @Test
    fun seekKeyMovesTenSecondsClampedToTheDuration() {
        val holder = openPlayer(iframeUrl = null)
        playStream(holder, silentWavUrl(15))

        // Duration is 15 000 ms: from 0 one press lands on 10 000, a second asks for 20 000 and is
        // clamped to the end, and the left press then goes back exactly 10 000 from wherever that
        // end landed.
        press(holder, AndroidKeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(10_000L, holder.exoPlayer!!.currentPosition)
        press(holder, AndroidKeyEvent.KEYCODE_DPAD_RIGHT)
        val end = holder.exoPlayer!!.currentPosition
        // The WAV's seek map lands 1 ms before the exact end.
        assertEquals(holder.durationMs.toDouble(), end.toDouble(), 1.0)
        press(holder, AndroidKeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(end - 10_000L, holder.exoPlayer!!.currentPosition)
    }

    /** The series from the stand-in (two seasons), started at its first episode. */
    private fun openSeries(): PlayerStateHolder {
        val holder = openPlayer(iframeUrl = site.url("/player/201/"))
        // The holder must first resolve the player page into an active iframe URL and parse the
        // series info before episode numbers mean anything.
        waitUntil { holder.activeIframeUrl != null && holder.seriesInfo != null }
        assertEquals(1 to 1, holder.currentSeason to holder.currentEpisode)
        return holder
    }

    @Test
    fun cancelledAutoAdvanceKeepsTheEpisodeAtItsEnd() {
        val holder = openSeries()
        playStream(holder, silentWavUrl(15))
        // The card's Cancel button.
        holder.autoAdvanceCancelled = true
        // Countdown already at zero with the cancel flag set: the test checks that reaching the
        // end still does not move to episode 2.
        holder.autoAdvanceCountdown = 0
        holder.exoPlayer!!.seekTo(holder.durationMs - 300L)
        holder.exoPlayer!!.play()

        // endHandled marks that the holder has finished its end-of-playback work, so the
        // assertions below see its final state.
        waitUntil { holder.endHandled }

        assertEquals(1, holder.currentEpisode)
        // The finished episode is still recorded as completed under MOVIE_ID even though
        // auto-advance was cancelled.
        assertEquals(setOf(EpisodeId(1, 1)), episodeWatchStore.completed(MOVIE_ID))
    }

    private companion object {
        const val MOVIE_ID = "http://127.0.0.1/201-dolgaya-doroga.html"
    }
}
