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
    private var pageStyleScript = """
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
                runJs("""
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
""") { r -> onPollResult(l, r) }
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
                """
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
""",
                setOf("*")
            )
        } else {
            // Fallback: the mute script runs with the polled page style script.
            pageStyleScript = """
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

$pageStyleScript"""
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
            """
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
        )
    }

    fun pause() {
        // userPaused is set before the script runs, so a poll result arriving meanwhile already
        // sees the pause as the user's.
        userPaused = true
        runJs(
            """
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
                val guarded = guardWebPlayerCallback(
                    originLoadId = currentLoadId,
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
