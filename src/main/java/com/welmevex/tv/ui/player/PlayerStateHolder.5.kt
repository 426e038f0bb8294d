package com.welmevex.tv.ui.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.welmevex.tv.data.stream.QualityProfile
import com.welmevex.tv.data.stream.WebViewStreamResolver
import com.welmevex.tv.data.stream.normalizeTranslationName
import com.welmevex.tv.data.stream.translationNameKind
import com.welmevex.tv.data.stream.translationNameScore
import com.welmevex.tv.ui.DeviceMemoryProfile

class PlayerStateHolder(
    private val isTelevision: Boolean,
    private val context: Context,
    private val playbackSourceGate: PlaybackSourceGate,
    private val prefs: SharedPreferences,
    private val memoryProfile: DeviceMemoryProfile,
    private val restoredPlaybackApplication: RestoredPlaybackApplication,
    private val sessionSnapshot: PlaybackSessionSnapshotState,
    private val loadGate: PlayerLoadGate,
    private val legacyHandoff: LegacyTvDecoderHandoff,
    private val legacyDecoderHandoff: Boolean,
    private val playbackIntent: PlaybackIntentTracker,
    private var decoderFailedQualities: MutableSet<Int>,
    private val controller: WebPlayerController,
) {

    // --- State
    private var lastInitialQualityNotice: Pair<Int, Int>? = null
    private var pendingInitialQualityNotice: InitialQualityAdjustment? = null


    internal fun clearLegacyExoSource(player: ExoPlayer) {
        // Only in legacy decoder handoff mode. Otherwise the player keeps its source.
        if (!legacyDecoderHandoff) return
        // In the legacy decoder handoff the WebView plays the stream, so the
        // ExoPlayer shell drops its own source.
        player.stop()
        player.clearMediaItems()
    }

    /**
     * Returns true when a stream is already running or handed off. Returns false when the load is
     * stale, sources or the player are missing, or no stream URL resolves, so a later call can
     * retry.
     */
    fun maybeStartExoPlayer(loadId: Long = loadGate.currentLoadId): Boolean {
        // Already started or handed off — nothing to do.
        if (streamStarted || legacyHandoff.isPending(loadId)) return true
        if (loadGate.isStale(loadId)) {
            Log.d(
                "Welmevex",
                "Stale page state ignored (load=$loadId, current=${loadGate.currentLoadId})",
            )
            return false
        }
        // Only ready if page is set up AND (quality map or switchable audio sources available)
        val haveHls  = pageReady && qualityUrls.isNotEmpty()
        val haveWs   = pageReady && wsSources.isNotEmpty()
        if (!haveHls && !haveWs) return false
        // Without a player nothing starts, and a later call can try again.
        if (exoPlayer == null) return false

        // Switchable audio: pick the source matching the selected translation,
        // the saved audio preference or the best audio format.
        val selectedTranslation = selectedTranslation
        run {
            val opt = selectedTranslation
            val n = opt?.name?.let { normalizeTranslationName(it) } ?: ""
            // Subtitled or original translations keep the page's audio.
            val autoPickSubs = opt != null && (n.contains("субтитр") || n.contains("sub") || translationNameKind(opt.name) == "original")
            if (!autoPickSubs && wsSources.isNotEmpty()) {
                // Precedence: a source scoring at least 70 against the selected translation name,
                // then the saved audio label (only while no audio label is chosen yet), then the
                // best-scoring format.
                val targetLabel =
                    wsSources.firstOrNull { src ->
                        selectedTranslation?.name?.isNotBlank() == true &&
                            translationNameScore(src.label, selectedTranslation.name) >= 70
                    }
                        ?: run {
                            val preferred = PlayerPreferences.getPreferredAudioLabel(prefs)
                            if (currentAudioLabel == null && preferred != null) {
                                wsSources.firstOrNull { it.label == preferred }
                            } else null
                        }
                        ?: run {
                            // A page source that is missing from the list counts as 30. The best
                            // format replaces it only when the page's own source scores 30 or less
                            // and the best one reaches 85.
                            val proposed = wsSources.firstOrNull { it.label == wsCurrentLabel }
                            val proposedScore = proposed?.let { audioFormatScore(it.label, null) } ?: 30
                            if (proposedScore <= 30) {
                                wsSources.maxByOrNull { audioFormatScore(it.label, null) }?.takeIf {
                                    audioFormatScore(it.label, null) >= 85
                                }
                            } else null
                        }
                // The current label changes only when the target differs from what the page is
                // already playing.
                targetLabel?.takeIf { it.label != wsCurrentLabel }?.let { src ->
                    currentAudioLabel = src.label
                    Log.d("Welmevex", "Auto-picked audio source: ${src.label} (page current=$wsCurrentLabel)")
                }
            }
        }
        // Restore the last deliberate audio choice when it is still valid.
        // Otherwise auto-pick would silently discard the user's preference.
        val savedPlaybackMemory = restoredPlaybackApplication.peek()
        // A remembered audio choice overrides the auto-pick above, but only while that label is
        // still among the page's sources.
        val preservedAudioLabel =
            savedPlaybackMemory?.audioLabel?.takeIf { label ->
                wsSources.any { it.label == label }
            }
        if (preservedAudioLabel != null) {
            currentAudioLabel = preservedAudioLabel
        }
        // A restored snapshot decides the quality; otherwise the stored
        // preference is used (0 = auto).
        val preferredH =
            if (savedPlaybackMemory != null) {
                savedPlaybackMemory.qualityHeight
            } else {
                // The same key is written by a manual quality choice.
                prefs.getInt("preferred_quality_v2", 0).takeIf { it > 0 }
            }
        run {
            val availableQualities = streamQualities(currentAudioLabel)
            val maxQuality = selectedTranslation?.maxHeight
            val initialQualityH =
                chooseInitialPlaybackQuality(
                    InitialPlaybackQualityRequest(
                        preferredHeight = preferredH,
                        availableHeights = availableQualities,
                        translationMaxHeight = maxQuality,
                        device =
                            PlaybackDeviceCapability(
                                isTelevision = isTelevision,
                                screenheightPx = context.resources.displayMetrics.heightPixels,
                                legacyH264Only = memoryProfile.isLowRam,
                            ),
                        failedQualities = decoderFailedQualities,
                    ),
                )

            if (initialQualityH != null) {
                // Resolve initialQualityH to an available stream quality before calling buildStreamUrl
                val res = resolvedStreamQuality(initialQualityH, currentAudioLabel)
                if (res != null) {
                    // Returns before currentQuality or the profile is changed, so a height with no
                    // URL leaves the state as it was.
                    val streamUrl = buildStreamUrl(res, currentAudioLabel) ?: return false
                    currentQuality = res
                    selectedQualityProfile =
                        if (preferredH != null && preferredH == res) {
                            qualityProfiles.firstOrNull { it.height == preferredH }
                        } else {
                            null
                        }
                    Log.d(
                        "Welmevex",
                        "Initial quality: target=$res preferred=${preferredH ?: "auto"} tv=$isTelevision available=$availableQualities",
                    )
                    // Held until it can be shown. lastShown lets the same adjustment be skipped if
                    // it was already reported.
                    pendingInitialQualityNotice =
                        initialQualityAdjustment(
                            preferredHeight = preferredH,
                            selectedHeight = res,
                            availableHeights = availableQualities,
                            translationMaxHeight = selectedTranslation?.maxHeight,
                            hasSavedQuality = savedPlaybackMemory != null,
                            lastShown = lastInitialQualityNotice,
                        )
                    // A season or episode of 0 is stored as absent.
                    sessionSnapshot.applyResolved(
                        season = currentSeason.takeIf { it > 0 },
                        episode = currentEpisode.takeIf { it > 0 },
                        translationId = selectedTranslation?.id,
                        audioLabel = currentAudioLabel,
                    )
                    // With no pending seek, playback starts from 0.
                    if (!startExoStream(streamUrl, pendingSeekMs ?: 0L, loadId)) {
                        return false
                    }
                    return true
                }
            }
        }

        return false
    }


    fun probePageSources(
        loadId: Long,
        retryAttempt: Int = 1,
    ) {
        if (loadGate.isStale(loadId)) {
            Log.d(
                "Welmevex",
                "Stale page state ignored (load=$loadId, current=${loadGate.currentLoadId})",
            )
            return
        }
        // Quality map of the current source first, then the switchable audio sources.
        controller.evaluate("\n(function(){\n    try {\n        var docs = [document];\n        try {\n            var iframes = document.querySelectorAll('iframe');\n            for (var i = 0; i < iframes.length; i++) {\n                try { var d = iframes[i].contentDocument; if (d) docs.push(d); } catch(e) {}\n            }\n        } catch(e) {}\n        for (var d = 0; d < docs.length; d++) {\n            var win = docs[d].defaultView || window;\n            try {\n                var p = win.player;\n                if (!p) continue;\n                var cs = p.currentSource;\n                if (typeof cs === 'string') { try { cs = JSON.parse(cs); } catch(e) { cs = null; } }\n                var q = (cs && cs.quality) ? cs.quality : null;\n                var opts = [];\n                try {\n                    if (p.config && p.config.quality && p.config.quality.options && p.config.quality.options.length) {\n                        opts = p.config.quality.options.map(function(x){ return parseInt(x, 10); }).filter(function(x){ return x > 0; });\n                    }\n                } catch(e) {}\n                var urls = {};\n                if (q) {\n                    for (var k in q) {\n                        try {\n                            var u = String(q[k]);\n                            var qn = parseInt(k, 10);\n                            if (qn > 0 && u.indexOf('http') === 0) urls[qn] = u;\n                        } catch(e) {}\n                    }\n                }\n                if (opts.length === 0) {\n                    for (var kk in urls) { var vv = parseInt(kk, 10); if (vv > 0) opts.push(vv); }\n                }\n                if (opts.length > 0) {\n                    return JSON.stringify({options: opts, current: parseInt(p.quality, 10) || 0, urls: urls});\n                }\n            } catch(e) {}\n        }\n        return '';\n    } catch(e) { return ''; }\n})();\n") { probeResult ->
            if (loadGate.isStale(loadId)) {
                Log.d(
                    "Welmevex",
                    "Stale page state ignored (load=$loadId, current=${loadGate.currentLoadId})",
                )
                return@evaluate
            }
            val probe = WebViewStreamResolver.parseQualityMap(probeResult.orEmpty())
            // An empty probe keeps the previous quality map. When the page lists no options, the
            // URL keys are used highest first, e.g. {360, 720, 1080} becomes [1080, 720, 360].
            if (probe.qualityUrls.isNotEmpty()) {
                qualityUrls = probe.qualityUrls
                val opts = probe.options.ifEmpty { probe.qualityUrls.keys.sortedDescending() }
                if (opts.isNotEmpty()) {
                    availableQualities = opts
                    Log.d("Welmevex", "Quality urls probed: ${probe.qualityUrls.keys.sorted()}")
                }
            }
            // The audio-source probe runs only after the quality probe has finished, so it sees
            // the quality map that was just stored.
            controller.evaluate("\n(function(){\n    try {\n        var docs = [document];\n        try {\n            var iframes = document.querySelectorAll('iframe');\n            for (var k = 0; k < iframes.length; k++) {\n                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}\n            }\n        } catch(e) {}\n        for (var d = 0; d < docs.length; d++) {\n            var win = docs[d].defaultView || window;\n            try {\n                var p = win.player;\n                if (!p) continue;\n                var ws = p._wsHlsSource;\n                if (!ws || !ws.length) continue;\n                var cur = '';\n                try { cur = String(p.audio || ''); } catch(e) {}\n                var arr = [];\n                for (var i = 0; i < ws.length; i++) {\n                    var s = ws[i] || {};\n                    var qm = {};\n                    try {\n                        var q = s.quality;\n                        if (typeof q === 'string') { try { q = JSON.parse(q); } catch(e) { q = null; } }\n                        if (q && typeof q === 'object') {\n                            for (var key in q) {\n                                var u = String(q[key]);\n                                var qn = parseInt(key, 10);\n                                if (qn > 0 && u.indexOf('http') === 0) qm[qn] = u;\n                            }\n                        }\n                    } catch(e) {}\n                    arr.push({ label: String(s.label || ''), urls: qm });\n                }\n                return JSON.stringify({ current: cur, sources: arr });\n            } catch(e) {}\n        }\n        return '';\n    } catch(e) { return ''; }\n})();\n") { sourceProbeResult ->
                applyPageSourceProbe(loadId, retryAttempt, sourceProbeResult)
            }
        }
    }


    /**
     * Called when the lazy page session becomes ready. Runs the page-ready
     * script and probes the page for quality maps and audio sources.
     */
    fun onPageReady(loadId: Long = loadGate.currentLoadId) {
        if (loadGate.isStale(loadId)) {
            Log.d(
                "Welmevex",
                "Stale page state ignored (load=$loadId, current=${loadGate.currentLoadId})",
            )
            return
        }
        // The healthy note and the log run once per page session. The page-ready script and the
        // probe run on every call.
        if (!pageReady) {
            pageReady = true
            WebViewStreamResolver.notePlaybackHealthy()
            Log.d("Welmevex", "Page session ready — probing quality maps (load=$loadId)")
        }
        controller.evaluate(buildPageReadyScript(), null)
        // First probe attempt.
        probePageSources(loadId, retryAttempt = 1)
    }

    /** Select one of the quality profiles offered by the current player source. */
    fun selectQualityProfile(profile: QualityProfile?) {
        // The switch only runs when the gate executes the authorized variant.
        playbackSourceGate.execute(PlaybackSourceAction.QUALITY, Unit) { selectQualityProfileAuthorized(profile) }
    }

    private fun selectQualityProfileAuthorized(profile: QualityProfile?) {
        val player = exoPlayer ?: return
        // The snapshot and the stored preference are updated before resolution, so they change
        // even when no switch follows.
        sessionSnapshot.selectQuality(profile?.height)

        // Remember the choice as the preferred quality (0 = auto).
        prefs
            .edit()
            .putInt("preferred_quality_v2", profile?.height ?: 0)
            .apply()

        // With no profile, the device-aware auto choice is used. If it finds nothing, nothing more
        // happens.
        val reqH = profile?.height ?: chooseAutoPlaybackQuality(
            availableHeights = streamQualities(currentAudioLabel),
            device = PlaybackDeviceCapability(
                isTelevision = isTelevision,
                screenheightPx = context.resources.displayMetrics.heightPixels,
                legacyH264Only = memoryProfile.isLowRam,
            ),
            translationMaxHeight = selectedTranslation?.maxHeight,
            failedQualities = decoderFailedQualities,
        ) ?: return
        val targetH = resolvedStreamQuality(reqH, currentAudioLabel) ?: return
        // A profile whose height could not be served exactly is dropped, so the selection reads as
        // auto.
        selectedQualityProfile = profile?.takeIf { it.height == targetH }
        // No saved quality and no last-shown notice are passed, so a manual choice can always
        // raise its notice.
        initialQualityAdjustment(
            preferredHeight = profile?.height,
            selectedHeight = targetH,
            availableHeights = streamQualities(currentAudioLabel),
            translationMaxHeight = selectedTranslation?.maxHeight,
            hasSavedQuality = false,
            lastShown = null,
        )?.let { applyRecovery(PlaybackRecoveryEvent.InitialPolicyNotice(it.message)) }

        // Picking the quality that is already playing does not reload the stream. The preference
        // and the notice above still apply.
        if (targetH == currentQuality) return
        val newUrl = buildStreamUrl(targetH, currentAudioLabel)
        if (newUrl == null) return

        Log.d("Welmevex", "Quality switch (proxy): $currentQuality -> $targetH")
        currentQuality = targetH

        // The position is captured before the source is replaced, so playback resumes at the same
        // point.
        val pos = player.currentPosition
        // A pending seek takes precedence over the player position when the handoff is cancelled.
        if (legacyHandoff.isPending(loadGate.currentLoadId)) {
            legacyHandoff.cancel()
            // The pending codec handoff is dropped; the new quality starts
            // a fresh ExoPlayer stream.
            startExoStream(newUrl, pendingSeekMs ?: pos)
            return
        }
        clearLegacyExoSource(player)
        // Keep using ExoPlayer (not WebView) for quality changes.
        player.setMediaItem(MediaItem.fromUri(newUrl), pos.coerceAtLeast(0L))
        player.prepare()
        // Playback resumes only if the intent tracker allows it, so a paused player stays paused.
        player.playWhenReady = playbackIntent.playWhenReadyForSourceStart()
    }

}
