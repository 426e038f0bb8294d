package com.welmevex.tv.ui.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.welmevex.tv.data.stream.WebViewStreamResolver
import java.io.IOException
import java.io.InputStream
import java.util.LinkedHashMap
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request


internal class WebPlayerController(private val context: Context, internal val listener: Listener) {

    interface Listener {
        fun onState(state: WebPlayerState)
        /** Called only for load errors of the main frame. */
        fun onMainFrameError(errorCode: Int, description: String?, url: String?)
        /**
         * HTTP 403 / 429 on a player-page request (CDN rejection or rate limit).
         */
        fun onPageHttpError(statusCode: Int, url: String?)
    }

    /**
     * All scheduling, including polls, release timeouts and page fetches, runs on the main looper,
     * the same thread as the WebView calls.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var currentLoadId = 0L
    var onViewCreated: (() -> Unit)? = null
    private var destroyed = false
    private var polling = false
    private var webView: WebView? = null
    private val adBlockClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    internal var startup = WebPlayerStartup()
    internal var autostartAttempts = 0
    internal var wsDiagDumped = false
    private var playerPageUrl: String? = null

    internal var userPaused = false

    /**
     * Set once the page's own media has been stopped; reset only by a new load().
     */
    internal var pageMediaStopped = false

    /** Pre-roll skip bookkeeping, reset on every load(). */
    internal var adSkipAttempts = 0
    internal var resumeNudges = 0

    internal var unexpectedPauseTicks = 0
    internal var lastAdSkipAt = 0L

    /**
     * A var because createView() may replace it with the mute script plus this text. The style
     * element id guards against inserting it twice per document. Controls are removed on every
     * run.
     */
    private var pageStyleScript = ENSURE_VIDEO_STYLE_SCRIPT

    /**
     * Re-posts itself every POLL_INTERVAL_MS while polling is on and the controller is alive, even
     * when no WebView is attached. destroy() clears both flags and the handler queue, which ends
     * the loop.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (destroyed || !polling) return
            if (webView != null) {
                runJs(pageStyleScript)
                // The load id is captured before the asynchronous evaluation so onPollResult can
                // tell a result from an earlier load apart from the current one.
                val l = currentLoadId
                // Picks, per document, the video with the longest finite duration, or player.media
                // when there is none. Only the first document with a video is reported. {ok:false}
                // means no document had one.
                runJs(STATE_PROBE_SCRIPT) { r -> onPollResult(l, r) }
            }
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    fun createView(): WebView {
        val wv = WebView(context)
        // Every path mutes the page's own media.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO)) {
            // The page's media is muted by one of three means: at the WebView level, by a script
            // injected at document start for every origin, or by the polled script as a last
            // resort.
            WebViewCompat.setAudioMuted(wv, true)
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Injected before the page content loads.
            WebViewCompat.addDocumentStartJavaScript(
                wv,
                MUTE_PAGE_MEDIA_SCRIPT,
                setOf("*")
            )
        } else {
            // Fallback: the mute script runs with the polled page style script.
            pageStyleScript = "$MUTE_PAGE_MEDIA_SCRIPT\n$pageStyleScript"
        }
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
            // No HTTP cache is used, so every load fetches fresh responses.
            cacheMode = WebSettings.LOAD_NO_CACHE
            // No file access from file URLs; mixed content is allowed.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        // The WebView never takes focus.
        wv.isFocusable = false
        wv.isFocusableInTouchMode = false

        // Keep the screen on while the page plays.
        wv.keepScreenOn = true
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d(LOG_TAG, "WebPlayer page finished: $url")
                // The page style is re-applied once the page finishes, without waiting for the
                // next poll tick.
                runJs(pageStyleScript)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                val isMain = request?.isForMainFrame == true
                Log.w(
                    LOG_TAG,
                    "WebPlayer error: code=${error?.errorCode} desc=${error?.description} url=${request?.url} mainFrame=$isMain"
                )
                // Sub-resource failures are only logged. A missing error code is reported as 0.
                if (isMain) listener.onMainFrameError(error?.errorCode ?: 0, error?.description?.toString(), request?.url?.toString())
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                val code = errorResponse?.statusCode ?: 0
                Log.w(LOG_TAG, "WebPlayer HTTP error: code=$code url=${request?.url}")
                // A 429 is recorded with the stream resolver before the host is told.
                if (code == 429) WebViewStreamResolver.noteCdnPenalty()
                // Report CDN rejection (403) or rate limit (429) on the page to the host.
                if (code == 403 || code == 429) listener.onPageHttpError(code, request?.url?.toString())
            }

            // WebView calls this off the main thread, which is why the blocking OkHttp call in
            // fetchPatchedPlayerPage can run here.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url?.toString() ?: return null
                // Returning a failing response makes the page see a network error for the ad
                // request instead of a load that never ends.
                if (isAdRequestUrl(url)) {
                    // Fail fast with a network error, as an ad blocker would.
                    Log.d(LOG_TAG, "Ad request failed-fast (as adblock): $url")
                    return failingStreamResponse()
                }
                if (PATCH_PLAYER_PAGE_ADS && playerPageUrl?.let { url == it } == true) {
                    return fetchPatchedPlayerPage(url, request.requestHeaders ?: emptyMap())
                }
                return null
            }
        }
        // JS alert/confirm/prompt are answered automatically so the page never waits for input.
        wv.webChromeClient = object : WebChromeClient() {
            // alert and confirm are always confirmed, and prompt is always cancelled, so page
            // scripts never block on a dialog.
            override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                Log.d(LOG_TAG, "WebPlayer JS alert (autoconfirm): $message")
                result.confirm()
                return true
            }
            override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                Log.d(LOG_TAG, "WebPlayer JS confirm (autoconfirm): $message")
                result.confirm()
                return true
            }
            override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
                Log.d(LOG_TAG, "WebPlayer JS prompt (cancel): $message")
                result.cancel()
                return true
            }
        }
        webView = wv
        // The host can hook the new WebView here, before any load().
        onViewCreated?.invoke()
        return wv
    }

    fun load(playerUrl: String, refererUrl: String, loadId: Long = 0L) {
        // Does nothing before createView() or after destroy().
        val wv = webView ?: return
        if (destroyed) return
        // The id changes before anything else. Callbacks still in flight from the previous load
        // then fail the load-id guard.
        currentLoadId = loadId
        // Per-load state is reset before polling starts, so the first tick of this load never sees
        // counters from the previous one.
        startup = WebPlayerStartup()
        autostartAttempts = 0
        wsDiagDumped = false
        userPaused = false
        pageMediaStopped = false
        adSkipAttempts = 0
        unexpectedPauseTicks = 0
        resumeNudges = 0
        lastAdSkipAt = 0L
        playerPageUrl = playerUrl
        Log.d(LOG_TAG, "WebPlayer load: $playerUrl")
        startPolling()
        // Stops the previous page before the wrapper is loaded into the same WebView.
        wv.stopLoading()
        // The wrapper HTML is loaded under the balancer base URL, so the page's origin and
        // relative URLs resolve against it rather than about:blank.
        wv.loadDataWithBaseURL(
            WebViewStreamResolver.balancerBaseUrl(playerUrl, refererUrl),
            WebViewStreamResolver.buildWrapperHtml(playerUrl),
            "text/html",
            "UTF-8",
            null
        )
    }

    private fun fetchPatchedPlayerPage(url: String, requestHeaders: Map<String, String>): WebResourceResponse? =
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")
                .header("Referer", WebViewStreamResolver.balancerBaseUrl(url, url))
                .header("Accept-Encoding", "identity")
                .apply {
                    // The page's own headers are copied, except the three set above. The
                    // comparison ignores case, so the fixed values always win.
                    requestHeaders.forEach { (name, value) ->
                        if (!name.equals("User-Agent", true) &&
                            !name.equals("Referer", true) &&
                            !name.equals("Accept-Encoding", true)
                        ) {
                            header(name, value)
                        }
                    }
                }
                .build()

            adBlockClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val html = response.body?.string() ?: return@use null
                val patched = patchAdsDisabled(html)
                // This is a reference check: the log appears only when patchAdsDisabled returned a
                // different string instance.
                if (patched !== html) {
                    Log.d(LOG_TAG, "Player page patched: ads disabled")
                }
                WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    200,
                    "OK",
                    mapOf("Access-Control-Allow-Origin" to "*"),
                    patched.byteInputStream()
                )
            }
        } catch (ex: Exception) {
            Log.w(LOG_TAG, "Player page patch failed, falling back to network", ex)
            null
        }


    fun play() {
        // Cleared before play is requested, mirroring pause().
        userPaused = false
        // Uses the first video in each document or the player's media. A rejected play() promise
        // is swallowed so it does not surface as an unhandled rejection.
        runJs(
            PLAY_SCRIPT
        )
    }

    fun pause() {
        // userPaused is set before the script runs, so a poll result arriving meanwhile already
        // sees the pause as the user's.
        userPaused = true
        runJs(
            PAUSE_SCRIPT
        )
    }

    fun seekTo(positionMs: Long) {
        Log.d(LOG_TAG, "WebPlayer seek to ${positionMs}ms")
        runJs(buildSeekScript(positionMs))
    }

    fun setQuality(height: Int) {
        Log.d(LOG_TAG, "WebPlayer setQuality: $height")
        runJs(buildQualitySwitchScript(height)) { result ->
            Log.d(LOG_TAG, "WebPlayer setQuality($height) result: $result")
        }
    }

    fun setAudioTrack(index: Int) {
        Log.d(LOG_TAG, "WebPlayer setAudioTrack: $index")
        runJs(buildAudioTrackSelectScript(index)) { result ->
            Log.d(LOG_TAG, "WebPlayer setAudioTrack($index) result: $result")
        }
    }

    /**
     * Runs the page fetch script for [url] on the main thread.
     */
    fun fetchViaPage(id: Int, url: String, proxyPort: Int) {
        if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true))
            Log.d(LOG_TAG, "Page fetch #$id: ${url.substringAfterLast('/').take(40)}")
        // Posted to the main-looper handler, so this may be called from any thread. Only .m3u8
        // requests are logged, showing at most 40 characters of the last path segment.
        handler.post { runJs(buildPageFetchScript(id, url, proxyPort)) }
    }

    /**
     * Stops the page's own player; the proxy takes over the bytes.
     *
     * @param onStopped called once with the release result: `false` on timeout or without
     *   a WebView. Skipped if the controller was destroyed or a new load started meanwhile.
     */
    fun stopPageMedia(onStopped: ((Boolean) -> Unit)? = null) {
        // The flag is set even when no WebView exists, so callers see media as stopped from this
        // point on.
        Log.d(LOG_TAG, "Stop page media (proxy takes over the bytes)")
        pageMediaStopped = true
        if (onStopped != null) {
            val loadId = currentLoadId
            Log.i(LOG_TAG, "PlaybackDiag load=$loadId phase=web_release_begin")
            if (destroyed || webView == null) {
                Log.i(LOG_TAG, "PlaybackDiag load=$loadId phase=web_release_result result=no_webview")
                onStopped(false)
                return
            }
            var delivered = false
            // complete() refers to timeout before it is assigned. This is sound because timeout is
            // set before anything can call complete().
            lateinit var timeout: Runnable

            // Each stop command gets one terminal outcome.
            fun complete(result: Boolean, reason: String?) {
                if (delivered) return
                delivered = true
                handler.removeCallbacks(timeout)
                Log.i(LOG_TAG, "PlaybackDiag load=$loadId phase=web_release_result result=$reason")
                if (!destroyed && currentLoadId == loadId) onStopped(result)
            }
            timeout = Runnable {
                Log.w(LOG_TAG, "WebView media release timed out")
                complete(false, "timeout")
            }
            // Gives the release script 2 000 ms before reporting false.
            handler.postDelayed(timeout, 2_000)
            runJs(
                buildPageMediaReleaseScript(),
                { result ->
                    val paused = result == "true"
                    complete(paused, if (paused) "paused" else "failed")
                }
            )
            return
        }
        // The fire-and-forget variant stops HLS loading before pausing, so no further segments are
        // fetched once paused.
        runJs(
            """
(function(){
    try {
        var docs=[document];
        try{var iframes=document.querySelectorAll('iframe');for(var k=0;k<iframes.length;k++){try{var d=iframes[k].contentDocument;if(d)docs.push(d);}catch(e){}}}catch(e){}
        for(var d=0;d<docs.length;d++){
            try{
                var win=docs[d].defaultView||window;
                var p=win.player;
                if(p){
                    try{ if(p.hls&&p.hls.stopLoad) p.hls.stopLoad(); }catch(e){}
                    try{ if(p.media&&p.media.pause) p.media.pause(); }catch(e){}
                }
                var vids=docs[d].querySelectorAll('video');
                for(var i=0;i<vids.length;i++){ try{ vids[i].pause(); }catch(e){} }
            }catch(e){}
        }
    }catch(e){}
})();
""".trimIndent()
        )
    }

    fun setAudioSource(label: String) {
        Log.d(LOG_TAG, "WebPlayer setAudioSource: $label")
        runJs(buildAudioSourceSelectScript(label)) { result ->
            Log.d(LOG_TAG, "WebPlayer setAudioSource($label) result: $result")
        }
    }

    fun evaluate(script: String, callback: ((String?) -> Unit)? = null) {
        if (callback != null) runJs(script, callback) else runJs(script)
    }

    /**
     * Flags are set first so queued runnables and guarded JS callbacks become no-ops. Clearing the
     * queue also drops a pending stopPageMedia timeout, so its onStopped never fires after
     * teardown.
     */
    fun destroy() {
        destroyed = true
        polling = false
        handler.removeCallbacksAndMessages(null)
        try {
            webView?.stopLoading()
            (webView?.parent as? ViewGroup)?.removeView(webView)
            webView?.destroy()
        } catch (_: Exception) {
        }
        webView = null
    }

    /**
     * Evaluates [script] in the page. A callback is guarded by the current load id
     * and becomes inert after teardown (guardWebPlayerCallback).
     */
    internal fun runJs(script: String, callback: ((String?) -> Unit)? = null) {
        // Calls before createView() or after destroy() are dropped silently. Evaluation exceptions
        // are swallowed, and a callback is then never invoked.
        if (destroyed) return
        val wv = webView ?: return
        try {
            if (callback != null) {
                val guarded = guardWebPlayerCallback<String?>(
                    loadId = currentLoadId,
                    currentLoadId = { currentLoadId },
                    isDestroyed = { destroyed },
                    callback = { _, result -> callback(result) }
                )
                wv.evaluateJavascript(script, guarded)
            } else {
                wv.evaluateJavascript(script, null)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Handles one poll of the page: drops results of an older load, keeps the page's own player
     * going until the proxy takes over (start button, pre-roll skip, unexpected pauses), dumps the
     * audio sources once, and reports the state to the listener.
     */
    internal fun onPollResult(loadId: Long, json: String?) {
        if (destroyed || loadId != currentLoadId) return
        val state = parseWebPlayerState(json).copy(loadId = loadId)
        if (!pageMediaStopped) keepPagePlaying(state)
        if (state.wsSources > 0 && !wsDiagDumped) {
            wsDiagDumped = true
            runJs(WS_SOURCE_DIAG_SCRIPT) { diag -> Log.d(LOG_TAG, "WS sources diag: ${diag?.take(1500)}") }
        }
        listener.onState(state)
    }

    private fun keepPagePlaying(state: WebPlayerState) {
        val now = System.currentTimeMillis()
        val adPlaying = state.videoPresent && state.adContainerVideo && !state.paused
        if (adPlaying) {
            // A pre-roll that has played for a few ticks gets its skip button clicked, with a
            // cooldown between clicks and a cap per load.
            if (state.positionMs >= AD_SKIP_AFTER_TICKS * POLL_INTERVAL_MS &&
                now - lastAdSkipAt >= AD_SKIP_COOLDOWN_MS && adSkipAttempts < MAX_AD_SKIP_ATTEMPTS
            ) {
                adSkipAttempts++
                lastAdSkipAt = now
                runJs(SKIP_AD_SCRIPT) { clicked -> Log.d(LOG_TAG, "Ad skip #$adSkipAttempts: $clicked") }
            }
            return
        }
        if (startup.onProbe(state)) {
            // Not started yet: press the page's start button, a bounded number of times.
            if (!userPaused && autostartAttempts < MAX_AUTOSTART_ATTEMPTS) {
                autostartAttempts++
                runJs(KICKSTART_SCRIPT) { report ->
                    if (autostartAttempts <= 3) Log.d(LOG_TAG, "Page autostart #$autostartAttempts: $report")
                }
            }
            return
        }
        // Started: a pause nobody asked for is undone after three ticks, a few times per load.
        if (state.videoPresent && state.paused && !state.ended && !userPaused) {
            unexpectedPauseTicks++
            if (unexpectedPauseTicks >= 3 && resumeNudges < 5) {
                unexpectedPauseTicks = 0
                resumeNudges++
                runJs(PLAY_SCRIPT)
            }
        } else {
            unexpectedPauseTicks = 0
        }
    }

    private fun startPolling() {
        // Idempotent, so repeated load() calls never stack several poll runnables.
        if (polling) return
        polling = true
        handler.post(pollRunnable)
    }

    companion object {
        private const val AD_SKIP_AFTER_TICKS = 5
        private const val AD_SKIP_COOLDOWN_MS = 5000L
        private const val LOG_TAG = "Welmevex"
        private const val MAX_AD_SKIP_ATTEMPTS = 8
        private const val MAX_AUTOSTART_ATTEMPTS = 150
        private const val PATCH_PLAYER_PAGE_ADS = false
        const val POLL_INTERVAL_MS = 1000L
    }

}


/*
 * JavaScript snippets injected into the player WebView, plus helpers that build
 * parameterised scripts and parse their results. Every script walks the top
 * document and the same-origin iframes it can reach.
 */
internal const val PLAY_SCRIPT = """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            try {
                var doc = docs[d];
                var p = null;
                try { p = (doc.defaultView || window).player; } catch(e) {}
                var v = doc.querySelector('video') || (p && p.media) || null;
                if (v && v.play) {
                    var pr = v.play();
                    if (pr && pr.catch) pr.catch(function(){});
                }
            } catch(e) {}
        }
    } catch(e) {}
})();
"""

internal const val PAUSE_SCRIPT = """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            try {
                var doc = docs[d];
                var p = null;
                try { p = (doc.defaultView || window).player; } catch(e) {}
                var v = doc.querySelector('video') || (p && p.media) || null;
                if (v && v.pause) v.pause();
            } catch(e) {}
        }
    } catch(e) {}
})();
"""

/** Clicks the large start button and calls play(); returns a comma-separated report. */
internal const val KICKSTART_SCRIPT = """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var doc = docs[d];
            var win = doc.defaultView || window;
            var report = [];
            try {
                var p = null;
                try { p = win.player; } catch(e) {}
                var v = doc.querySelector('video') || (p && p.media) || null;
                // Работаем только в документе с плеером/видео (обёртку пропускаем):
                // return внутри цикла по первому документу — баг, обёртка всегда
                // первая и плеера в ней нет (29.09.2026).
                if (!p && !v) continue;
                report.push('player=' + (p ? 'yes' : 'no'));
                report.push('video=' + (v ? 'yes' : 'no'));
                // Только большая стартовая кнопка плеера (play-large): слепой клик
                // по всем *play* элементам задевал сотни узлов и капчу (29.09.2026).
                var btns = doc.querySelectorAll('[class*="play-large" i], [id*="play-large" i], [data-allplay*="play" i]');
                var clicked = 0;
                for (var j = 0; j < btns.length; j++) {
                    try {
                        var el = btns[j];
                        var s = ((el.className || '') + ' ' + (el.id || '')).toLowerCase();
                        if (s.indexOf('captcha') !== -1 || s.indexOf('report') !== -1 ||
                            s.indexOf('setting') !== -1 || s.indexOf('close') !== -1) continue;
                        var r = el.getBoundingClientRect();
                        if (r.width <= 0 || r.height <= 0) continue;
                        el.click();
                        clicked++;
                    } catch(e) {}
                }
                report.push('playBtns=' + clicked);
                if (p) {
                    try {
                        if (typeof p.play === 'function') {
                            var pr = p.play();
                            if (pr && pr.catch) pr.catch(function(){});
                            report.push('playerPlay=ok');
                        } else {
                            report.push('playerPlay=none');
                        }
                    } catch(e) { report.push('playerPlay=err'); }
                }
                if (v && v.play) {
                    try {
                        var pv = v.play();
                        if (pv && pv.catch) pv.catch(function(){});
                        report.push('videoPlay=ok');
                    } catch(e) { report.push('videoPlay=err'); }
                }
                return report.join(',');
            } catch(e) {}
        }
        return 'no-player';
    } catch(e) { return 'err'; }
})();
"""

/** Keeps every video/audio element of the page and its iframes muted, including elements added later. */
private const val MUTE_PAGE_MEDIA_SCRIPT = """
(function(){
    function mute(element) {
        if (element && (element.tagName === 'VIDEO' || element.tagName === 'AUDIO') && !element.muted) {
            element.muted = true;
        }
    }
    function muteTree(node) {
        mute(node);
        if (!node.querySelectorAll) return;
        var media = node.querySelectorAll('video, audio');
        for (var i = 0; i < media.length; i++) mute(media[i]);
    }
    function install(doc) {
        if (!doc || doc.__kin4ikMediaMuted) return;
        doc.__kin4ikMediaMuted = true;
        function onMedia(event) { mute(event.target); }
        doc.addEventListener('loadstart', onMedia, true);
        doc.addEventListener('play', onMedia, true);
        doc.addEventListener('volumechange', onMedia, true);
        new MutationObserver(function(changes){
            for (var i = 0; i < changes.length; i++) {
                var added = changes[i].addedNodes;
                for (var j = 0; j < added.length; j++) muteTree(added[j]);
            }
        }).observe(doc, { childList: true, subtree: true });
        muteTree(doc);
    }
    install(document);
    var frames = document.querySelectorAll('iframe');
    for (var i = 0; i < frames.length; i++) {
        try { install(frames[i].contentDocument); } catch(e) {}
    }
})();
"""

/**
 * Sizes the player iframe in pixels, removes the player's own control panel and
 * stretches the video over the whole viewport.
 */
internal const val ENSURE_VIDEO_STYLE_SCRIPT = """
(function(){
    try {
        // Размер iframe плеера — в ПИКСЕЛЯХ от вьюпорта: проценты/100vh в этом
        // WebView периодически вычисляются в 0 (layout до аттача), и тогда
        // видео невидимо при слышимом звуке (29.09.2026, ТВ, пользователь).
        try {
            var f = document.getElementById('player_frame');
            if (f) {
                var vw = window.innerWidth, vh = window.innerHeight;
                if (vw > 0 && vh > 0) {
                    f.style.width = vw + 'px';
                    f.style.height = vh + 'px';
                }
            }
        } catch(e) {}
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var doc = docs[d];
            try {
                if (!doc || !doc.body) continue;
                // Панель управления плеера дублирует наш оверлей — прячем
                // (удаляем из DOM: visibility-стили плеер переустанавливает).
                // Видео-поток это не трогает (29.09.2026, ТВ).
                var ui = doc.querySelectorAll('[data-allplay="controls"], [class*="allplay__controls"], [class*="allplay__bottom"]');
                for (var u = 0; u < ui.length; u++) { try { ui[u].remove(); } catch(e) {} }
                if (!doc.head) continue;
                if (doc.getElementById('welmevex-video-style')) continue;
                var st = doc.createElement('style');
                st.id = 'welmevex-video-style';
                st.textContent = 'video{position:fixed!important;left:0!important;top:0!important;width:100vw!important;height:100vh!important;max-width:100vw!important;max-height:100vh!important;z-index:2147483647!important;background:#000!important;object-fit:contain!important;}';
                doc.head.appendChild(st);
            } catch(e) {}
        }
    } catch(e) {}
})();
"""

/** Clicks visible "skip" elements; returns what was clicked or an empty string. */
internal const val SKIP_AD_SCRIPT = """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var doc = docs[d];
            var win = doc.defaultView || window;
            try {
                var els = doc.querySelectorAll('[class*="skip" i], [id*="skip" i]');
                var clicked = [];
                for (var i = 0; i < els.length; i++) {
                    var el = els[i];
                    try {
                        var s = ((el.className || '') + ' ' + (el.id || '')).toLowerCase();
                        if (s.indexOf('captcha') !== -1) continue;
                        var r = el.getBoundingClientRect();
                        var st = win.getComputedStyle(el);
                        if (r.width > 0 && r.height > 0 && st.visibility !== 'hidden' && st.display !== 'none') {
                            el.click();
                            clicked.push(el.className || el.id || 'skip');
                        }
                    } catch(e) {}
                }
                if (clicked.length) return clicked.join(',');
            } catch(e) {}
        }
        return '';
    } catch(e) { return ''; }
})();
"""

/** Returns a JSON snapshot of the playback state; it is read by [parseWebPlayerState]. */
internal const val STATE_PROBE_SCRIPT = """
(function(){
    function pickVideo(doc) {
        try {
            var vids = doc.querySelectorAll('video');
            if (!vids || !vids.length) return null;
            var best = null;
            for (var i = 0; i < vids.length; i++) {
                var v = vids[i];
                var dv = (v.duration && isFinite(v.duration)) ? v.duration : 0;
                var db = best ? ((best.duration && isFinite(best.duration)) ? best.duration : 0) : -1;
                if (!best || dv > db) best = v;
            }
            return best;
        } catch(e) { return null; }
    }
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var dd = iframes[k].contentDocument; if (dd) docs.push(dd); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var doc = docs[d];
            var win = doc.defaultView || window;
            var v = pickVideo(doc);
            var p = null;
            try { p = win.player; } catch(e) {}
            if (!v && p && p.media) v = p.media;
            if (!v) continue;
            var q = 0, opts = [], an = [], ac = -1, ws = 0;
            try { q = parseInt(p && p.quality, 10) || 0; } catch(e) {}
            try {
                if (p && p.config && p.config.quality && p.config.quality.options && p.config.quality.options.length) {
                    for (var oi = 0; oi < p.config.quality.options.length; oi++) {
                        var qn = parseInt(p.config.quality.options[oi], 10);
                        if (qn > 0) opts.push(qn);
                    }
                }
            } catch(e) {}
            try { if (p && p._wsHlsSource && p._wsHlsSource.length) ws = p._wsHlsSource.length; } catch(e) {}
            var wan = [], wac = '';
            try {
                if (p && p._wsHlsSource && p._wsHlsSource.length) {
                    for (var wi = 0; wi < p._wsHlsSource.length; wi++) {
                        var wsItem = p._wsHlsSource[wi] || {};
                        wan.push(String(wsItem.label || wsItem.name || ''));
                    }
                    try { wac = String(p.audio || ''); } catch(e) {}
                }
            } catch(e) {}
            var hls = null;
            try { hls = (p && p.hls) || (p && p.source && p.source.hls) || null; } catch(e) {}
            try {
                if (hls && hls.audioTracks && hls.audioTracks.length) {
                    for (var ai = 0; ai < hls.audioTracks.length; ai++) {
                        var t = hls.audioTracks[ai] || {};
                        an.push(String(t.name || t.label || t.lang || ''));
                    }
                    if (typeof hls.audioTrack === 'number') ac = hls.audioTrack;
                }
            } catch(e) {}
            var dur = (v.duration && isFinite(v.duration)) ? v.duration : 0;
            var buf = -1;
            try { if (v.buffered && v.buffered.length) buf = v.buffered.end(v.buffered.length - 1); } catch(e) {}
            var err = 0;
            try { if (v.error && v.error.code) err = v.error.code; } catch(e) {}
            var adVideo = false, playerMedia = false;
            // Only report observable evidence. A player-bound element can still contain an ad.
            try { adVideo = !!v.closest('.ima-ad-container, .rmp-ad-container, .rmp-ad-video'); } catch(e) {}
            try { playerMedia = !!p && p.media === v; } catch(e) {}
            return JSON.stringify({
                ok: true,
                t: v.currentTime || 0,
                d: dur,
                paused: !!v.paused,
                ended: !!v.ended,
                rs: v.readyState || 0,
                buf: buf,
                vw: v.videoWidth || 0,
                vh: v.videoHeight || 0,
                q: q,
                opts: opts,
                an: an,
                ac: ac,
                err: err,
                adVideo: adVideo,
                playerMedia: playerMedia,
                ws: ws,
                wan: wan,
                wac: wac
            });
        }
        return JSON.stringify({ok: false});
    } catch(e) { return JSON.stringify({ok: false}); }
})();
"""

/** Returns the player's audio sources with their per-quality URLs as JSON; it is read by [parseWsSources]. */
internal const val WS_SOURCES_FULL_PROBE_SCRIPT = """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var win = docs[d].defaultView || window;
            try {
                var p = win.player;
                if (!p) continue;
                var ws = p._wsHlsSource;
                if (!ws || !ws.length) continue;
                var cur = '';
                try { cur = String(p.audio || ''); } catch(e) {}
                var arr = [];
                for (var i = 0; i < ws.length; i++) {
                    var s = ws[i] || {};
                    var qm = {};
                    try {
                        var q = s.quality;
                        if (typeof q === 'string') { try { q = JSON.parse(q); } catch(e) { q = null; } }
                        if (q && typeof q === 'object') {
                            for (var key in q) {
                                var u = String(q[key]);
                                var qn = parseInt(key, 10);
                                if (qn > 0 && u.indexOf('http') === 0) qm[qn] = u;
                            }
                        }
                    } catch(e) {}
                    arr.push({ label: String(s.label || ''), urls: qm });
                }
                return JSON.stringify({ current: cur, sources: arr });
            } catch(e) {}
        }
        return '';
    } catch(e) { return ''; }
})();
"""

/** Dumps the player's audio sources (each field cut to 120 characters) for diagnostics. */
internal const val WS_SOURCE_DIAG_SCRIPT = """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var win = docs[d].defaultView || window;
            try {
                var p = win.player;
                if (!p) continue;
                var ws = p._wsHlsSource;
                if (!ws || !ws.length) continue;
                var audio = null;
                try { audio = p.audio; } catch(e) {}
                var list = [];
                for (var i = 0; i < ws.length; i++) {
                    var s = ws[i] || {};
                    var o = {};
                    for (var key in s) {
                        try { o[key] = String(s[key]).slice(0, 120); } catch(e) {}
                    }
                    list.push(o);
                }
                return JSON.stringify({ audio: String(audio), ws: list });
            } catch(e) {}
        }
        return '';
    } catch(e) { return ''; }
})();
"""

/**
 * Each marker is matched as a plain substring of the lowercased URL, so entries must be lowercase.
 * The generic ones ("/vast", "adtag") match in any host, path or query.
 */
private val AD_URL_MARKERS = listOf(
    "imasdk.googleapis.com",
    "googlesyndication.com",
    "doubleclick.net",
    "googletagservices.com",
    "adservice.google",
    "ads.adsterra",
    "/vast",
    "adtag"
)

/** Wraps [callback] so it only fires while not destroyed and while [loadId] is still the current load. */
fun <T> guardWebPlayerCallback(
    loadId: Long,
    currentLoadId: () -> Long,
    isDestroyed: () -> Boolean,
    callback: (Long, T) -> Unit
): (T) -> Unit = { value ->
    if (!isDestroyed() && loadId == currentLoadId()) {
        // The load id is passed back so the receiver knows which load the value belongs to.
        // Results from an older load, or arriving after destroy, are dropped without any signal.
        callback(loadId, value)
    }
}

/**
 * Builds a one-line diagnostic summary of a parsed probe. The position is reduced to a single
 * "reached 1 s" flag rather than logged exactly.
 */
fun formatWebPlaybackProbe(state: WebPlayerState): String {
    // The order of the checks matters. An element can be both inside an ad container and bound to
    // the player, and the ad role wins then.
    val role = when {
        !state.videoPresent -> "no_video"
        state.adContainerVideo -> "ad_container"
        state.playerMedia -> "player_media"
        else -> "unknown"
    }
    return "role=" + role +
        " ready=" + state.ready +
        " durationMs=" + state.durationMs +
        " readyState=" + state.readyState +
        " paused=" + state.paused +
        " ended=" + state.ended +
        " size=" + state.videoWidth + "x" + state.videoHeight +
        " error=" + state.errorCode +
        " positionReached1s=" + (state.positionMs >= 1000L)
}

/**
 * Parses the result of [STATE_PROBE_SCRIPT] with flat regex lookups. The value may arrive
 * as a quoted JS string; anything unreadable yields the default state.
 */
fun parseWebPlayerState(json: String?): WebPlayerState {
    // Null or blank input, from no result or a failed evaluation, yields the default state.
    if (json.isNullOrBlank()) return WebPlayerState()
    var raw = json.trim()
    // The probe result can arrive as one JSON-encoded string, so the outer quotes are stripped and
    // only the quote, backslash and slash escapes are undone. The length check keeps a lone quote
    // from being sliced with substring(1, 0), which would throw.
    if (raw.startsWith("\"") && raw.endsWith("\"") && raw.length >= 2) {
        raw = raw.substring(1, raw.length - 1)
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
            .replace("\\/", "/")
            .trim()
    }
    // A script that returns null or undefined comes back as the text "null".
    if (raw.isEmpty() || raw == "null") return WebPlayerState()

    // Takes the first "key": number pair anywhere in the text, accepting only plain decimals with
    // an optional minus sign. For example "t": 12.5 gives 12.5.
    fun num(key: String): Double? =
        Regex("\"" + key + "\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").find(raw)?.groupValues?.get(1)?.toDoubleOrNull()

    // A missing key or a non-boolean value counts as false.
    fun flag(key: String): Boolean =
        Regex("\"" + key + "\"\\s*:\\s*(true|false)").find(raw)?.groupValues?.get(1) == "true"

    // Fractions are truncated toward zero, so 2.9 becomes 2. A missing key gives the default.
    fun intOf(key: String, default: Int): Int = num(key)?.toInt() ?: default

    return try {
        // Only a literal "ok": true counts. {ok:false}, unrelated text or a missing key all give
        // the default state.
        val ok = Regex("\"ok\"\\s*:\\s*(true|false)").find(raw)?.groupValues?.get(1)
        if (ok != "true") return WebPlayerState()
        // Non-integer and non-positive entries are dropped. For example [1080,720,0] becomes
        // [1080, 720].
        val qualities = extractJsonArrayBody(raw, "opts")
            ?.split(',')
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.filter { it > 0 }
            ?: emptyList()
        // Empty names are kept, because the script pushes '' for unnamed tracks. Positions in this
        // list then stay equal to hls.js audio track indices, which is what "ac" and
        // buildAudioTrackSelectScript use.
        val audioNames = extractJsonArrayBody(raw, "an")?.let { body ->
            Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(body).map { m ->
                m.groupValues[1]
                    .replace("\\/", "/")
                    .replace("\\\"", "\"")
                    .replace("\\n", " ")
                    .replace("\\u0020", " ")
                    .replace("\\\\", "\\")
            }.toList()
        } ?: emptyList()
        // The labels keep the order of _wsHlsSource. They are the exact strings that
        // buildAudioSourceSelectScript compares against, so they are unescaped the same way as the
        // audio names.
        val wsAudioLabels = extractJsonArrayBody(raw, "wan")?.let { body ->
            Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(body).map { m ->
                m.groupValues[1]
                    .replace("\\/", "/")
                    .replace("\\\"", "\"")
                    .replace("\\n", " ")
                    .replace("\\u0020", " ")
                    .replace("\\\\", "\\")
            }.toList()
        } ?: emptyList()
        // The current source label; it is empty when the player has no sources or none is
        // selected.
        val wsCurrentAudio = Regex("\"wac\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(raw)
            ?.groupValues?.get(1)
            ?.replace("\\\"", "\"")
            ?.replace("\\/", "/")
            ?.replace("\\\\", "\\")
            ?: ""
        // Readiness is derived only from duration. The script already sends NaN and infinite
        // durations (live or not yet known) as 0, so those count as not ready.
        val durationSec = num("d") ?: 0.0
        // The arguments are positional and must follow the constructor order. Seconds become whole
        // milliseconds, for example t = 12.3456 gives 12345, and negatives are clamped to 0. The
        // buffer end stays in seconds, with -1 meaning nothing is buffered. The audio track is -1
        // when hls.js reports none.
        WebPlayerState(
            true,
            durationSec > 0.0,
            ((num("t") ?: 0.0) * 1000.0).toLong().coerceAtLeast(0L),
            ((num("d") ?: 0.0) * 1000.0).toLong().coerceAtLeast(0L),
            flag("paused"),
            flag("ended"),
            intOf("rs", 0),
            num("buf") ?: -1.0,
            intOf("vw", 0),
            intOf("vh", 0),
            intOf("q", 0),
            qualities,
            audioNames,
            intOf("ac", -1),
            intOf("err", 0),
            intOf("ws", 0),
            wsAudioLabels,
            wsCurrentAudio,
            adContainerVideo = flag("adVideo"),
            playerMedia = flag("playerMedia"),
        )
    } catch (e: Exception) {
        // Any parse exception gives the same default as {ok:false}, so callers cannot tell a
        // malformed probe from "no video".
        WebPlayerState()
    }
}

/** Returns the raw body of the JSON array under [key], honouring nested brackets and strings. */
private fun extractJsonArrayBody(raw: String, key: String): String? {
    // The match ends on the opening '[', so scanning starts inside the array at depth 1.
    val match = Regex("\"" + key + "\"\\s*:\\s*\\[").find(raw) ?: return null
    var inString = false
    var escaped = false
    var depth = 1
    // Brackets inside string literals, including escaped quotes, do not change the depth. For
    // example "an":["a]b","c"] gives the body "a]b","c".
    for (i in match.range.last + 1 until raw.length) {
        val c = raw[i]
        if (inString) {
            if (escaped) {
                escaped = false
            } else if (c == '\\') {
                escaped = true
            } else if (c == '"') {
                inString = false
            }
        } else if (c == '"') {
            inString = true
        } else if (c == '[') {
            depth++
        } else if (c == ']') {
            depth--
            if (depth == 0) return raw.substring(match.range.last + 1, i)
        }
    }
    // An unclosed or truncated array gives null, and callers then fall back to an empty list.
    return null
}

/**
 * Seeks every video found in the top document and in reachable iframes, not just the first one.
 */
fun buildSeekScript(positionMs: Long): String {
    // Locale.US keeps '.' as the decimal separator. A comma locale would produce "var target =
    // 90,500;", which JavaScript reads as 90. For example 90500 ms gives "90.500", and a negative
    // position becomes "0.000".
    val seconds = String.format(Locale.US, "%.3f", positionMs.coerceAtLeast(0L) / 1000.0)
    return """
(function(){
    var target = $seconds;
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            try {
                var doc = docs[d];
                var p = null;
                try { p = (doc.defaultView || window).player; } catch(e) {}
                var v = doc.querySelector('video') || (p && p.media) || null;
                if (v) { v.currentTime = target; }
            } catch(e) {}
        }
    } catch(e) {}
})();
"""
}

/** Sets player quality to [target], keeps playback running and restores the position afterwards. */
fun buildQualitySwitchScript(target: Int): String {
    // The target is an Int and goes into the script unescaped. The script returns String(target)
    // only when the player reports that quality after the assignment. Otherwise it goes on to the
    // next document and finally returns ''. The position is restored only if it fell more than 5 s
    // behind. For example, with t = 120 it seeks back from 3 but not from 117. Positions of 2 s or
    // less are never restored.
    return """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var doc = docs[d];
            var win = doc.defaultView || window;
            try {
                var p = win.player;
                if (p && typeof p.quality !== 'undefined') {
                    var v = doc.querySelector('video') || (p.media || null);
                    var t = v ? v.currentTime : 0;
                    var wasPaused = v ? v.paused : true;
                    p.quality = $target;
                    try { if (p.hls && p.hls.startLoad) p.hls.startLoad(); } catch(e) {}
                    if (v) {
                        if (!wasPaused && v.play) {
                            try { var pr = v.play(); if (pr && pr.catch) pr.catch(function(){}); } catch(e) {}
                        }
                        // Свап источника иногда оставляет hls.js на паузе загрузки
                        // (currentLevel=-1, rs=0 — 29.09.2026, ТВ): догружаем
                        // отложенными пинками вместе с восстановлением позиции.
                        var kick = function(){
                            try { if (p.hls && p.hls.startLoad) p.hls.startLoad(); } catch(e) {}
                            try { if (!wasPaused && v.paused && v.play) { var pr2 = v.play(); if (pr2 && pr2.catch) pr2.catch(function(){}); } } catch(e) {}
                        };
                        setTimeout(kick, 1500);
                        setTimeout(kick, 3500);
                        if (t > 2) {
                            var restore = function(){
                                try { if (v.currentTime < t - 5) v.currentTime = t; } catch(e) {}
                            };
                            try {
                                v.addEventListener('loadedmetadata', function h(){
                                    v.removeEventListener('loadedmetadata', h);
                                    restore();
                                });
                            } catch(e) {}
                            setTimeout(restore, 1500);
                            setTimeout(restore, 3500);
                        }
                    }
                    if (parseInt(p.quality, 10) === $target) return String($target);
                }
            } catch(e) {}
        }
        return '';
    } catch(e) { return ''; }
})();
""".trimIndent()
}

/**
 * Switches the player's audio source (dub/original) to the one labelled [label] via
 * p.audio, keeping playback running and restoring the position afterwards.
 */
fun buildAudioSourceSelectScript(label: String): String {
    // The label goes into a single-quoted JS literal. Backslashes must be doubled before quotes
    // are escaped; the reverse order would double the backslash just added for each quote.
    val escaped = label.replace("\\", "\\\\").replace("'", "\\'")
    // The label must equal a source label exactly. The first document that has sources decides:
    // 'not-found' stops the search without trying later iframes. 'ok' means the assignment was
    // made, not that the new audio is playing.
    return """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var doc = docs[d];
            var win = doc.defaultView || window;
            try {
                var p = win.player;
                if (!p) continue;
                var ws = p._wsHlsSource;
                if (!ws || !ws.length) continue;
                var target = '$escaped';
                var found = false;
                for (var i = 0; i < ws.length; i++) {
                    if (String((ws[i] || {}).label || '') === target) { found = true; break; }
                }
                if (!found) return 'not-found';
                var v = doc.querySelector('video') || (p.media || null);
                var t = v ? v.currentTime : 0;
                var wasPaused = v ? v.paused : true;
                p.audio = target;
                try { if (p.hls && p.hls.startLoad) p.hls.startLoad(); } catch(e) {}
                if (v) {
                    if (!wasPaused && v.play) {
                        try { var pr = v.play(); if (pr && pr.catch) pr.catch(function(){}); } catch(e) {}
                    }
                    var kick = function(){
                        try { if (p.hls && p.hls.startLoad) p.hls.startLoad(); } catch(e) {}
                        try { if (!wasPaused && v.paused && v.play) { var pr2 = v.play(); if (pr2 && pr2.catch) pr2.catch(function(){}); } } catch(e) {}
                    };
                    setTimeout(kick, 1500);
                    setTimeout(kick, 3500);
                    if (t > 2) {
                        var restore = function(){
                            try { if (v.currentTime < t - 5) v.currentTime = t; } catch(e) {}
                        };
                        try {
                            v.addEventListener('loadedmetadata', function h(){
                                v.removeEventListener('loadedmetadata', h);
                                restore();
                            });
                        } catch(e) {}
                        setTimeout(restore, 1500);
                        setTimeout(restore, 3500);
                    }
                }
                return 'ok';
            } catch(e) {}
        }
        return '';
    } catch(e) { return ''; }
})();
""".trimIndent()
}

/**
 * Fetches [url] from inside the page and posts the response body to the local proxy on
 * [proxyPort] under request [id]; failures are reported as code 599.
 */
fun buildPageFetchScript(id: Int, url: String, proxyPort: Int): String {
    // Same escaping, and same order, as the audio label: the URL goes into a single-quoted
    // literal.
    val escaped = url.replace("\\", "\\\\").replace("'", "\\'")
    // The id and port are Ints and are placed into the script directly, while the content type is
    // URL-encoded. HTTP error statuses are forwarded with their real code. Only network, body-read
    // and send failures post an empty body with code 599, so each id still gets a reply.
    return """
(function(){
    function pushErr(){
        try {
            var x = new XMLHttpRequest();
            x.open('POST', 'http://127.0.0.1:${proxyPort}/push?id=${id}&code=599');
            x.send(new ArrayBuffer(0));
        } catch(e2) {}
    }
    try {
        // ВАЖНО: без credentials! С credentials:'include' CORS CDN отвечает
        // ACAO:*, что несовместимо с куками — fetch падает (30.09.2026, ТВ).
        // Сессия и так едет в URL + Referer страницы.
        fetch('$escaped').then(function(r){
            var code = r.status;
            var ct = r.headers.get('content-type') || '';
            r.arrayBuffer().then(function(b){
                try {
                    var xhr = new XMLHttpRequest();
                    xhr.open('POST', 'http://127.0.0.1:${proxyPort}/push?id=${id}&code=' + code + '&ct=' + encodeURIComponent(ct));
                    xhr.send(b);
                } catch(e) { pushErr(); }
            }).catch(function(){ pushErr(); });
        }).catch(function(){ pushErr(); });
    } catch(e) { pushErr(); }
})();
""".trimIndent()
}

/** Parses the result of [WS_SOURCES_FULL_PROBE_SCRIPT]; anything unreadable yields an empty probe. */
fun parseWsSources(json: String?): WsSourcesProbe {
    // Null or blank input gives an empty probe, as does the script's '' when no player has
    // sources.
    if (json.isNullOrBlank()) return WsSourcesProbe()
    var raw = json.trim()
    if (raw.startsWith("\"") && raw.endsWith("\"") && raw.length >= 2) {
        raw = raw.substring(1, raw.length - 1)
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
            .replace("\\/", "/")
            .trim()
    }
    // The result can arrive JSON-encoded as one string; it is unwrapped the same way as the state
    // probe.
    if (raw.isEmpty() || raw == "null") return WsSourcesProbe()
    return try {
        // A missing "current" gives "". Only escaped quotes are undone in it.
        val current = Regex("\"current\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(raw)
            ?.groupValues?.get(1)
            ?.replace("\\\"", "\"")
            ?: ""
        val sources = ArrayList<WsAudioSource>()
        val labelRegex = Regex("\"label\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
        // Quality keys are digit strings because JSON.stringify writes the script's integer keys
        // as strings. Only http and https values are taken.
        val urlRegex = Regex("\"(\\d+)\"\\s*:\\s*\"(https?://[^\"]+)\"")
        // This relies on each source object writing "label" before "urls", which the script
        // guarantees by building {label, urls} in that order. A source whose label is missing
        // still gets "" from the script and so still takes part.
        val labels = labelRegex.findAll(raw).toList()
        for (i in labels.indices) {
            val label = labels[i].groupValues[1].replace("\\\"", "\"")
            // URLs of a source lie between its label and the next source's label.
            val end = if (i + 1 < labels.size) labels[i + 1].range.first else raw.length
            // The segment runs from the end of this label to the start of the next label, or to
            // the end of the text.
            val segment = raw.substring(labels[i].range.last, end)
            // Keeps the order in which qualities appear in the probe.
            val urls = LinkedHashMap<Int, String>()
            for (m in urlRegex.findAll(segment)) {
                val height = m.groupValues[1].toIntOrNull() ?: continue
                urls[height] = WebViewStreamResolver.firstStreamUrl(m.groupValues[2])
            }
            sources.add(WsAudioSource(label, urls))
        }
        WsSourcesProbe(sources, current)
    } catch (e: Exception) {
        WsSourcesProbe()
    }
}

/** Selects hls.js audio track [index] if the player exposes that many tracks. */
fun buildAudioTrackSelectScript(index: Int): String {
    // The index goes into the script unescaped. The script returns 'ok' from the first document
    // whose hls.js instance has more than index tracks, and '' otherwise.
    return """
(function(){
    try {
        var docs = [document];
        try {
            var iframes = document.querySelectorAll('iframe');
            for (var k = 0; k < iframes.length; k++) {
                try { var d = iframes[k].contentDocument; if (d) docs.push(d); } catch(e) {}
            }
        } catch(e) {}
        for (var d = 0; d < docs.length; d++) {
            var win = docs[d].defaultView || window;
            try {
                var p = win.player;
                if (!p) continue;
                var hls = p.hls || (p.source && p.source.hls) || (p.currentSource && p.currentSource.hls) || null;
                if (hls && hls.audioTracks && hls.audioTracks.length > $index) {
                    hls.audioTrack = $index;
                    return 'ok';
                }
            } catch(e) {}
        }
        return '';
    } catch(e) { return ''; }
})();
""".trimIndent()
}

/** Turns off the player's built-in ads in its page config. */
fun patchAdsDisabled(html: String): String {
    // The text must match exactly, with no whitespace between the tokens. Only the first
    // occurrence is changed, and the HTML is returned unchanged when the text is absent.
    if (!html.contains("\"ads\":{\"enabled\":true")) {
        return html
    }
    return html.replaceFirst("\"ads\":{\"enabled\":true", "\"ads\":{\"enabled\":false")
}

fun isAdRequestUrl(url: String): Boolean {
    // Locale.ROOT keeps lowercasing independent of the device language; for example, a Turkish
    // locale would change how 'I' is lowercased.
    val lower = url.lowercase(Locale.ROOT)
    return AD_URL_MARKERS.any { lower.contains(it) }
}

/** Response whose body fails on the first read, so the blocked ad request errors out. */
internal fun failingStreamResponse(): WebResourceResponse {
    // InputStream's bulk read methods call read() by default, so every way of reading the body
    // fails at once.
    val stream = object : InputStream() {
        override fun read(): Int {
            throw IOException("Blocked by client (ad)")
        }
    }
    // The body stream is the only part that fails; the 200 status and empty headers are returned
    // as given.
    return WebResourceResponse("text/plain", "UTF-8", 200, "OK", emptyMap(), stream)
}
