package com.welmevex.tv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.resume.ResumeStore
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot
import okhttp3.OkHttpClient

// ============================================================
// Константы плеера
// ============================================================

const val HOLD_SCRUB_STEP_MS: Long = 5_000L
const val AUTO_ADVANCE_TRIGGER_MS: Long = 30_000L
const val AUTO_ADVANCE_COUNTDOWN_SEC: Int = 10
const val PAGE_LOAD_TIMEOUT_MS: Long = 150_000L

/**
 * Clamps to [0, duration]. An unknown duration (<= 0) only floors at 0. Example: base 3000, delta
 * -5000 gives 0. Base 58000, delta 5000, duration 60000 gives 60000.
 */
fun scrubTargetPosition(baseMs: Long, deltaMs: Long, durationMs: Long): Long {
    val target = (baseMs + deltaMs).coerceAtLeast(0L)
    return if (durationMs > 0L) target.coerceAtMost(durationMs) else target
}

/**
 * A non-null override always wins, even when it is 0.
 */
fun pickResumePosition(override: Long?, current: Long): Long {
    return override ?: current
}

/**
 * Resets speed to 1 on the page player and its video in the top document and every readable
 * iframe. Iframes whose contentDocument cannot be read are skipped, and all errors are swallowed.
 */
fun buildPageReadyScript(): String = """
(function(){try{
    var docs=[document];
    try{var iframes=document.querySelectorAll('iframe');for(var k=0;k<iframes.length;k++){try{var d=iframes[k].contentDocument;if(d)docs.push(d);}catch(e){} }}catch(e){}
    for(var d=0;d<docs.length;d++){
        try{
            var win=docs[d].defaultView||window;
            var p=win.player;
            if(!p)continue;
            try{ if(p.speed!==undefined) p.speed=1; }catch(e){}
            var v=docs[d].querySelector('video')||(p.media||null);
            if(v){ try{ v.playbackRate=1; }catch(e){} }
        }catch(e){}
    }
}catch(e){}})();
""".trimIndent()

/**
 * Either dimension can mark 4K, so 3840x1600 gives "4K" and 1920x1080 gives "1080p". A height of 0
 * or below gives null.
 */
fun formatCurrentResolution(width: Int, height: Int): String? {
    return when {
        width >= 3840 || height >= 2160 -> "4K"
        height > 0 -> "${height}p"
        else -> null
    }
}

// ============================================================
// Composable fun: rememberPlayerStateHolder
// ============================================================

@Composable
fun rememberPlayerStateHolder(
    visible: Boolean,
    title: String,
    subtitle: String?,
    refererUrl: String,
    movieId: String,
    seriesId: Long,
    translations: List<TranslationOption> = emptyList(),
    currentTranslationKey: String = "",
    currentTranslation: TranslationOption? = null,
    initialResumeSnapshot: SavedPlaybackSnapshot? = null,
    resumeStore: ResumeStore,
    continueWatchingStore: ContinueWatchingStore,
    episodeWatchStore: EpisodeWatchStore,
    okHttpClient: OkHttpClient,
    sessionHttpClient: OkHttpClient,
    onBack: () -> Unit,
    onPlaybackSnapshotChanged: (SavedPlaybackSnapshot) -> Unit = {},
    canStartPlayback: () -> Boolean = { true },
    onPlaybackStartBlocked: () -> Unit = {},
    kinopubPrefetchEnabled: Boolean = false,
    sampleInstrumentedOriginalPosition: (() -> PlaybackPositionSampleForInstrumentation?)? = null,
): PlayerStateHolder {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()

    // The holder is rebuilt only when one of these keys changes. Other arguments such as title or
    // translations keep their values from creation.
    val holder = remember(visible, movieId, subtitle, initialResumeSnapshot, sampleInstrumentedOriginalPosition) {
        PlayerStateHolder(
            visible = visible,
            context = context,
            coroutineScope = coroutineScope,
            title = title,
            subtitle = subtitle,
            refererUrl = refererUrl,
            movieId = movieId,
            seriesId = seriesId,
            translations = translations,
            currentTranslationKey = currentTranslationKey,
            currentTranslation = currentTranslation,
            initialResumeSnapshot = initialResumeSnapshot,
            resumeStore = resumeStore,
            continueWatchingStore = continueWatchingStore,
            episodeWatchStore = episodeWatchStore,
            okHttpClient = okHttpClient,
            sessionHttpClient = sessionHttpClient,
            onBack = onBack,
            onPlaybackSnapshotChanged = onPlaybackSnapshotChanged,
            canStartPlayback = canStartPlayback,
            onPlaybackStartBlocked = onPlaybackStartBlocked,
            kinopubPrefetchEnabled = kinopubPrefetchEnabled,
            sampleInstrumentedOriginalPosition = sampleInstrumentedOriginalPosition,
        )
    }
    // The callbacks are pushed on every recomposition, so the holder calls the latest lambdas
    // without being rebuilt.
    holder.updatePlaybackSnapshotCallback(onPlaybackSnapshotChanged)
    holder.updatePlaybackAccessCallbacks(canStartPlayback, onPlaybackStartBlocked)
    holder.SetupEffects(lifecycleOwner)
    return holder
}
