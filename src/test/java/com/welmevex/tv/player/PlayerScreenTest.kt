/*
 * Renders PlayerScreen in a Compose test activity against SiteStandIn and drives its ExoPlayer
 * into failure to check the error and retry path. The rule chain registers the activity and
 * disables animations before the compose rule starts. After the compose rule ends, the chain stops
 * the server and lets the holder's coroutines finish on the main looper. The screen hands out its
 * PlayerStateHolder through onPlayerStateReadyForInstrumentation, which the test stores in holder.
 * waitUntil polls the holder while it advances the main looper.
 */
package com.welmevex.tv.player

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.MediaItem
import androidx.test.core.app.ApplicationProvider
import com.welmevex.stubs.site.SiteStandIn
import com.welmevex.tv.data.library.InMemoryContinueWatchingStore
import com.welmevex.tv.finishOnMainLooper
import com.welmevex.tv.data.library.InMemoryEpisodeWatchStore
import com.welmevex.tv.data.resume.InMemoryResumeStore
import com.welmevex.tv.ui.player.PlayerScreen
import com.welmevex.tv.ui.player.PlayerStateHolder
import com.welmevex.tv.ui.theme.Kin4ikTheme
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayerScreenTest {
    /**
     * This is not a rule on its own; it runs inside the RuleChain below so that the outer resource
     * wraps it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()
    private val site = SiteStandIn().start()
    /**
     * Set by the screen's callback, and null until the screen has composed and created its state.
     */
    private var holder: PlayerStateHolder? = null

    // The rule hosts the screen in a ComponentActivity, which the app manifest doesn't declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            // Animations off (the theme's reduced motion): the loading ring stands still.
            Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        }

        // After the rule closed the activity: the player's last coroutines finish on this looper.
        override fun after() {
            site.stop()
            finishOnMainLooper(holder?.coroutineScope)
        }
    }).around(compose)

    /**
     * Polls for up to 15 s and fails with timed out.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances the main looper by 10 ms on each pass so posted work and coroutines run;
            // without this the condition could never change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun playerErrorShowsTheRetryTextAndRetryReloads() {
        compose.setContent {
            Kin4ikTheme {
                PlayerScreen(
                    title = "Фильм",
                    iframeUrl = site.url("/player/101/"),
                    refererUrl = site.baseUrl,
                    movieId = site.url("/101-film.html"),
                    startPositionMs = 0L,
                    resumeStore = InMemoryResumeStore(),
                    continueWatchingStore = InMemoryContinueWatchingStore(),
                    episodeWatchStore = InMemoryEpisodeWatchStore(),
                    okHttpClient = OkHttpClient(),
                    sessionHttpClient = OkHttpClient(),
                    onPlayerStateReadyForInstrumentation = { holder = it },
                    onBack = {},
                )
            }
        }
        // Both the player and the iframe URL must be ready before a media item is swapped in.
        waitUntil { holder?.exoPlayer != null && holder?.activeIframeUrl != null }
        val player = holder!!.exoPlayer!!
        // A stream the player can't read: the first error reloads the page once, the second is final.
        player.setMediaItem(MediaItem.fromUri(site.url("/no-such-stream.m3u8")))
        player.prepare()
        // exoErrorRetried shows the first error triggered the single reload. Preparing again then
        // produces the second error, which is final.
        waitUntil { holder!!.exoErrorRetried }
        player.prepare()
        waitUntil { holder!!.errorMessage != null }

        // The shown text is whatever the holder reports, so the test looks it up instead of
        // hard-coding it.
        compose.onNodeWithText(holder!!.errorMessage!!).assertExists()
        compose.onNodeWithText("Retry").performClick()
        // Clicking Retry clears the error at once.
        assertEquals(null, holder!!.errorMessage)
    }
}
