package com.welmevex.tv.ui.player

import android.content.SharedPreferences
import android.util.Log
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.stream.WebViewStreamResolver
import com.welmevex.tv.data.stream.buildSeriesTranslationUrl
import com.welmevex.tv.data.stream.buildTranslationIframeUrl
import com.welmevex.tv.data.stream.matchTranslationByUrl
import com.welmevex.tv.data.stream.pickDefaultTranslation
import com.welmevex.tv.data.stream.readQueryParam
import com.welmevex.tv.data.stream.resolvePreferredTranslation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerStateHolder(
    private val coroutineScope: CoroutineScope,
    val iframeUrl: String?,
    val refererUrl: String?,
    val translations: List<TranslationOption>,
    val preferredTranslation: TranslationOption?,
    private val prefs: SharedPreferences,
    internal val playbackSourceGate: PlaybackSourceGate,
    internal val loadGate: PlayerLoadGate,
    internal val playbackIntent: PlaybackIntentTracker,
) {

    fun startInitialPlayback() {
        // The flag is set only after the gate allows the start, so a denied attempt leaves
        // startInitialPlayback free to run again.
        if (initialLoadStarted) return
        // The gate returns false when it denies the action, and the call stops here.
        if (!playbackSourceGate.execute(PlaybackSourceAction.INITIAL_STREAM, false, onAllow = { true })) return
        initialLoadStarted = true
        val currentIframe = iframeUrl
        // A blank player address fails at once without launching a coroutine, and
        // initialLoadStarted stays true.
        if (currentIframe.isNullOrBlank()) {
            applyRecovery(PlaybackRecoveryEvent.TerminalFailure("Не указан адрес плеера"))
            return
        }
        coroutineScope.launch {
            applyRecovery(PlaybackRecoveryEvent.SourceLoadStarted)
            try {
                // The preferred translation is put into the URL first, so the "translation" query
                // param read below reflects it.
                val urlWithPreferredTranslation = preferredTranslation
                    ?.let { opt -> buildTranslationIframeUrl(currentIframe, opt) }
                    ?: currentIframe

                val resolver = WebViewStreamResolver(context, sessionHttpClient)
                val currentTranslationId = urlWithPreferredTranslation.readQueryParam("translation")
                val pageInfo = resolver.fetchPlayerPageInfo(
                    rawUrl = urlWithPreferredTranslation,
                    referer = refererUrl,
                    translationId = currentTranslationId
                )

                // An empty list from the page keeps the earlier balancerTranslations.
                if (pageInfo.translations.isNotEmpty()) {
                    balancerTranslations = pageInfo.translations
                }

                if (pageInfo.seriesInfo != null) {
                    seriesInfo = pageInfo.seriesInfo!!
                    val snapshotSeason = restoredSnapshot?.season
                    val snapshotEpisode = restoredSnapshot?.episode
                    // The saved season and episode are restored only if the page still lists that
                    // episode. Otherwise the page's active episode is used.
                    val hasSnapshotEpisode = snapshotSeason != null &&
                        snapshotEpisode != null &&
                        pageInfo.seriesInfo!!.episodes.any { episode ->
                            episode.season == snapshotSeason && episode.episode == snapshotEpisode
                        }
                    if (hasSnapshotEpisode) {
                        currentSeason = snapshotSeason!!
                        currentEpisode = snapshotEpisode!!
                    } else {
                        currentSeason = pageInfo.seriesInfo!!.activeSeason
                        currentEpisode = pageInfo.seriesInfo!!.activeEpisode
                    }
                }

                // Episode-level translations apply only when the snapshot names both season and
                // episode and that episode lists at least one translation.
                val episodeTranslations = restoredSnapshot?.let { snapshot ->
                    val season = snapshot.season
                    val episode = snapshot.episode
                    if (season == null || episode == null) {
                        null
                    } else {
                        pageInfo.seriesInfo?.episodes
                            ?.firstOrNull { it.season == season && it.episode == episode }
                            ?.translations
                            ?.takeIf { it.isNotEmpty() }
                    }
                }
                val displayTranslations = episodeTranslations ?: pageInfo.translations
                val snapshotTranslationId = restoredSnapshot?.translationId
                // A saved translation counts only if it is usable: either idFromBalancer is set or
                // it has a non-blank iframeUrl.
                val initialTranslation = snapshotTranslationId?.let { snapshotId ->
                    displayTranslations
                        .firstOrNull { it.id == snapshotId && (it.idFromBalancer || !it.iframeUrl.isNullOrBlank()) }
                    ?: preferredTranslation
                        ?.takeIf { it.id == snapshotId && (it.idFromBalancer || !it.iframeUrl.isNullOrBlank()) }
                }
                // Computed only when the snapshot held a translation id. The id passed is null
                // when that translation was not found.
                val fallbackMessage = snapshotTranslationId
                    ?.let { restoredTranslationFallbackMessage(restoredSnapshot, initialTranslation?.id) }
                val preferredTranslationName = PlayerPreferences.getPreferredTranslationName(prefs)
                // Priority runs from the snapshot translation, to the preferred option, to a match
                // on the URL, to the default by saved name.
                val chosenTranslation = initialTranslation
                    ?: resolvePreferredTranslation(preferredTranslation, displayTranslations)
                    ?: matchTranslationByUrl(pageInfo.translations, urlWithPreferredTranslation)
                    ?: pickDefaultTranslation(displayTranslations, preferredTranslationName)
                // A null choice keeps whatever translation was selected before.
                if (chosenTranslation != null) {
                    selectedTranslation = chosenTranslation
                }

                // Non-series content always uses season 0 and episode 0.
                val finalSeason = if (pageInfo.seriesInfo != null) currentSeason else 0
                val finalEpisode = if (pageInfo.seriesInfo != null) currentEpisode else 0

                val urlWithTranslation = chosenTranslation?.let { opt ->
                    buildSeriesTranslationUrl(
                        rawUrl = urlWithPreferredTranslation,
                        season = finalSeason,
                        episode = finalEpisode,
                        option = opt
                    )
                } ?: urlWithPreferredTranslation

                // startPositionMs is used when there is no snapshot or when the snapshot yields no
                // position.
                val seekPositionMs = restoredSnapshot
                    ?.let { snapshot ->
                        val episodes = pageInfo.seriesInfo?.episodes.orEmpty()
                        restoredPositionForAvailableEpisode(
                            snapshot = snapshot,
                            availableEpisodes = episodes.map { PlaybackEpisode(it.season, it.episode) }.toSet(),
                        )
                    }
                    ?: startPositionMs

                // The name is saved only when a preferred translation was supplied and the
                // selected name is not blank.
                if (preferredTranslation != null) {
                    selectedTranslation?.name?.takeIf { it.isNotBlank() }?.let {
                        PlayerPreferences.setPreferredTranslationName(prefs, it)
                    }
                }

                Log.d(
                    "Welmevex",
                    "WebPlayer start: url=$urlWithTranslation translation=${selectedTranslation?.name}" +
                        " s${finalSeason}e$finalEpisode seek=${startPositionMs}ms"
                )
                loadPlayer(urlWithTranslation, seekToMs = seekPositionMs.takeIf { it > 0L }, isUserAction = false)
                // This runs after loadPlayer, so the fallback event follows the load start.
                fallbackMessage?.let { reason ->
                    applyRecovery(PlaybackRecoveryEvent.FallbackStarted(reason))
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so it propagates, and only the reload intent is
                // cleared.
                if (e is CancellationException) {
                    playbackIntent.cancelSourceReload()
                    throw e
                }
                Log.e("Welmevex", "startInitialPlayback failed: ${e::class.java.simpleName}: ${e.message}", e)
                resolveBusy = false
                loadGate.onError(loadGate.currentLoadId)
                playbackIntent.cancelSourceReload()
                applyRecovery(
                    PlaybackRecoveryEvent.TerminalFailure(
                        e.message ?: "Не удалось загрузить видео",
                    ),
                )
            }
        }
    }

    fun retryAfterError() {
        playbackSourceGate.execute(PlaybackSourceAction.RETRY, Unit, onAllow = { retryAfterErrorAuthorized() })
    }

    private fun retryAfterErrorAuthorized() {
        // Seconds are rounded up. For example, 1500 ms gives (1500+999)/1000 = 2, and 1000 ms
        // gives 1.
        val cooldownMs = WebViewStreamResolver.cooldownRemainingMs()
        if (cooldownMs > 0L) {
            playbackIntent.cancelSourceReload()
            applyRecovery(
                PlaybackRecoveryEvent.TerminalFailure(
                    "Подождите ещё ${(cooldownMs + 999) / 1000} сек — балансер временно " +
                        "ограничил запросы.",
                )
            )
            return
        }
        // The iframe currently in use is preferred over the constructor URL.
        val bestIframe = activeIframeUrl ?: iframeUrl
        if (!bestIframe.isNullOrBlank()) {
            resolveBusy = false
            exoErrorRetried = false
            loadPlayer(
                url = bestIframe,
                seekToMs = currentPos.takeIf { it > 0L },
                isUserAction = true,
            )
        } else {
            // With no URL to load, the guard is cleared so startInitialPlayback can run again.
            initialLoadStarted = false
            initAttempt++
        }
    }

    /**
     * Returns false when the gate denies the switch.
     */
    fun switchTranslation(option: TranslationOption): Boolean =
        playbackSourceGate.execute(PlaybackSourceAction.TRANSLATION, false, onAllow = { switchTranslationAuthorized(option) })

}
