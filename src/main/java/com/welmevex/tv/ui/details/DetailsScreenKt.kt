/*
 * Shows the details page for one title. It loads movie details, reusing a cache entry keyed by the
 * page URL without its fragment, and then fetches the player page to find seasons, episodes,
 * translations and an optional rating. It then picks the episode to select from the URL fragment,
 * the stored selection or a continue-watching entry. Playback goes through startOrAsk and
 * launchPlayback, which either open a pre-play dialog for translation and quality or call onWatch
 * directly. The screen renders a loading, error, touch or TV layout; on TV, focus requests move
 * focus to retry on failure, to the primary button after loading, and back to it after the dialog
 * closes.
 */
package com.welmevex.tv.ui.details

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.SubcomposeAsyncImage
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.library.FavoritesStore
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.library.favoriteKey
import com.welmevex.tv.data.library.needsSeriesHistoryRecovery
import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.rating.KpIdParser
import com.welmevex.tv.data.rating.RatingRepository
import com.welmevex.tv.data.resume.ResumeStore
import com.welmevex.tv.data.stream.SeriesInfoParser
import com.welmevex.tv.data.util.UrlUtils
import com.welmevex.tv.ui.DetailsFailureAction
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinErrorState
import com.welmevex.tv.ui.common.KinLoadingState
import com.welmevex.tv.ui.common.KinPosterPlaceholder
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.detailsFailureUi
import com.welmevex.tv.ui.player.PlayerPreferences
import com.welmevex.tv.ui.theme.Kin4ikTheme
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Returns true only when there is a non-blank URL to play and the player page step has finished.
 * For example, a null URL gives false even with seriesInfoLoaded true. In startOrAsk, false sends
 * the call straight to launchPlayback instead of the dialog.
 */
internal fun shouldOpenPrePlayDialog(
    playableUrl: String?,
    seriesInfoLoaded: Boolean,
): Boolean {
    return !playableUrl.isNullOrBlank() && seriesInfoLoaded
}

/**
 * Keeps [current] when it can deliver [quality]; otherwise picks the first
 * available translation that can, falling back to [current].
 */
internal fun pickTranslationForQuality(
    current: TranslationOption?,
    available: List<TranslationOption>,
    quality: Int,
): TranslationOption? {
    // A null current translation stays null even when candidates exist, so launchPlayback then
    // passes an empty translation name.
    if (current == null) return null
    // A maxHeight of zero or less counts as unknown and is accepted at any quality. Quality 0
    // ("Auto") accepts every translation, since every maxHeight is either non-positive or at least
    // 0. Example: current maxHeight 720 and quality 1080 fall through to the list search.
    if (current.maxHeight <= 0 || current.maxHeight >= quality) return current
    // Example with quality 1080 and available [A maxHeight 480, B maxHeight 0, C maxHeight 1080]:
    // B is returned because it is the first acceptable entry. If nothing qualifies, current comes
    // back even though it cannot reach the quality.
    return available.firstOrNull { it.maxHeight <= 0 || it.maxHeight >= quality } ?: current
}

/** Drops streams below the playback [quality] cap; a non-positive [quality] keeps all. */
internal fun filterTranslationsByQuality(
    translations: List<TranslationOption>,
    quality: Int,
): List<TranslationOption> =
    if (quality > 0) translations.filter { it.maxHeight <= 0 || it.maxHeight >= quality }
    else translations

/**
 * onWatch receives the iframe URL, display title, start position in ms, the translation list, the
 * chosen name and the chosen option. The default detailsCache is remembered inside this
 * composition only, so keeping cached data across visits needs a map supplied by the caller.
 */
@Composable
fun DetailsScreen(
    pageUrl: String,
    titleFallback: String,
    client: WelmevexClient,
    resumeStore: ResumeStore,
    continueWatchingStore: ContinueWatchingStore,
    episodeWatchStore: EpisodeWatchStore,
    favoritesStore: FavoritesStore,
    okHttpClient: OkHttpClient,
    ratingRepository: RatingRepository,
    onWatch: (
        url: String,
        title: String,
        startPositionMs: Long,
        translationOptions: List<TranslationOption>,
        translationName: String,
        preferredOption: TranslationOption?,
    ) -> Unit,
    onBack: () -> Unit,
    startPlaybackOnEntry: Boolean = false,
    // Called once the start-on-entry play intent has been used so it does not fire again.
    onPlaybackIntentConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
    detailsCache: MutableMap<String, DetailsScreenCache> = remember { mutableStateMapOf() },
    posterFallback: String = "",
    onPosterResolved: (pageUrl: String, posterUrl: String) -> Unit = { _, _ -> },
    onOpenAccount: () -> Unit = {},
) {
    val colors = Kin4ikTheme.colors
    val layout = LocalAdaptiveLayout.current
    val isTv = layout.isTv
    val dims = Kin4ikTheme.dimensions
    val radii = Kin4ikTheme.radii
    // Dropping the fragment makes all episode URLs of one series, such as "...#s1e2" and
    // "...#s2e5", share one cache entry. That is why cached series info applies to every episode.
    val cacheKey = pageUrl.substringBefore('#')
    // The entry is created and stored in the map on first use. Later writes to it (details,
    // balancer data, the loaded flag) therefore land in the shared map and survive the remember
    // key changing back.
    val cache = remember(cacheKey, detailsCache) {
        detailsCache[cacheKey] ?: DetailsScreenCache().also { detailsCache[cacheKey] = it }
    }
    var details by remember { mutableStateOf<MovieDetails?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var loadFailure by remember { mutableStateOf<Throwable?>(null) }
    // Each increment is a new key value for the load effect below, which restarts the whole
    // details load.
    var retryTrigger by remember { mutableStateOf(0) }
    // Kept at screen level because the Back key handler on the outer Box reads and clears it, as
    // well as the dialog code further down.
    var prePlayDialogOpen by remember { mutableStateOf(false) }
    // Collected as state so the heart symbol and isCurrentFavorite recompute whenever the store's
    // favorites flow emits after a toggle.
    val favoritesForButtons by favoritesStore.favorites.collectAsState()
    // The page URL and every stored id both go through favoriteKey before comparison, so the match
    // is on favoriteKey's output rather than on raw strings.
    val favoriteId = favoriteKey(pageUrl)
    val isCurrentFavorite = favoritesForButtons.any {
        favoriteKey(it.id) == favoriteId
    }

    // Remembered for the whole screen so the focus effects and the button modifiers refer to the
    // same requester objects across recompositions.
    val watchButtonFocusRequester = remember { FocusRequester() }
    val retryButtonFocusRequester = remember { FocusRequester() }
    val descriptionFocusRequester = remember { FocusRequester() }
    // These flags mirror real focus through onFocusChanged. They are passed to requestFocusWindow
    // as the check for whether a focus request actually landed.
    var watchFocused by remember { mutableStateOf(false) }
    var favoriteFocused by remember { mutableStateOf(false) }

    // The effect reruns when the URL, retryTrigger or cache entry changes. A retry therefore
    // repeats both the cache check and the network load.
    LaunchedEffect(pageUrl, retryTrigger, cache) {
        // A non-null result from the cache, asked with 30_000L, short-circuits the network
        // request. The poster callback still fires, so callers get the poster on cached visits as
        // well.
        val fresh = cache.freshDetails(30_000L)
        if (fresh != null) {
            details = fresh
            fresh.posterUrl.takeIf { it.isNotBlank() }?.let { onPosterResolved(pageUrl, it) }
            isLoading = false
            loadFailure = null
            return@LaunchedEffect
        }
        // Clearing details before loading makes the when below show the loading branch instead of
        // the previous title's data.
        details = null
        isLoading = true
        loadFailure = null
        try {
            val loaded = client.getMovieDetails(pageUrl)
            details = loaded
            cache.details = loaded
            loaded.posterUrl.takeIf { it.isNotBlank() }?.let { onPosterResolved(pageUrl, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is stored and selects the error branch; details stay null.
            loadFailure = e
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays up after
            // the attempt ends.
            isLoading = false
        }
    }

    // On TV, focus goes to the retry button each time a new failure is set. A failed request, for
    // instance when the button is not attached yet, is ignored.
    LaunchedEffect(loadFailure) {
        if (!isTv) return@LaunchedEffect
        if (loadFailure != null) {
            try {
                retryButtonFocusRequester.requestFocus()
            } catch (e: Exception) {
                // The retry button may not be attached yet.
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(
                horizontal = if (isTv) dims.spaceXxl else 0.dp,
                vertical = if (isTv) dims.spaceXl else 0.dp,
            )
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Back) {
                    // Handled in the preview pass, before children see the key. If the pre-play
                    // dialog is open, Back only closes it; otherwise the screen is left through
                    // onBack.
                    if (prePlayDialogOpen) {
                        prePlayDialogOpen = false
                    } else {
                        onBack()
                    }
                    // Returning true consumes the Back key down here; every other key event passes
                    // on with false.
                    true
                } else {
                    false
                }
            }
    ) {
        // Branch order matters: loading wins over failure, and failure wins over details. If none
        // matches, the box stays empty.
        when {
            isLoading -> {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // While loading, a poster is shown only if the caller passed a non-blank
                    // fallback URL; the fallback title is always shown.
                    if (posterFallback.isNotBlank()) {
                        SubcomposeAsyncImage(
                            model = posterFallback,
                            contentDescription = null,
                            modifier = Modifier
                                .width(120.dp)
                                .height(180.dp)
                                .clip(RoundedCornerShape(radii.md)),
                            loading = { KinPosterPlaceholder() },
                            error = { KinPosterPlaceholder() },
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Text(
                        text = titleFallback,
                        color = colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    KinLoadingState(
                        stringResource(com.welmevex.tv.R.string.loading),
                        Modifier.height(72.dp),
                    )
                }
            }

            loadFailure != null -> {
                // The !! is needed because a delegated state var cannot be smart cast. This branch
                // is only reached with a non-null failure.
                val failureUi = detailsFailureUi(loadFailure!!)
                // OPEN_ACCOUNT hands off to the caller. RETRY bumps retryTrigger, which restarts
                // the load effect.
                val primaryAction: () -> Unit = when (failureUi.action) {
                    DetailsFailureAction.OPEN_ACCOUNT -> onOpenAccount
                    DetailsFailureAction.RETRY -> {
                        { retryTrigger += 1 }
                    }
                }
                // The retry requester is attached here; the failure effect above uses it to move
                // focus on TV.
                KinErrorState(
                    message = stringResource(failureUi.messageRes),
                    onRetry = primaryAction,
                    onBack = onBack,
                    modifier = Modifier.focusRequester(retryButtonFocusRequester),
                    actionLabel = stringResource(failureUi.actionLabelRes),
                )
            }

            details != null -> {
                // !! for the same reason as above: the delegated var cannot be smart cast, but
                // this branch guarantees non-null.
                val movie = details!!
                val displayTitle = detailsTitle(movie, titleFallback)
                val releaseYear = detailsYear(movie, displayTitle)
                val rating = detailsRating(movie)
                // Keyed by playerIframeUrl and seeded from the cache, so revisiting restores
                // series info without a refetch. A different player URL starts again from the
                // cache values.
                var seriesInfo by remember(movie.playerIframeUrl) { mutableStateOf<SeriesInfo?>(cache.seriesInfo) }
                // Starts true when the cache already holds balancer data, which lets canPlay
                // become true on the first frame.
                var seriesInfoLoaded by remember(movie.playerIframeUrl) { mutableStateOf(cache.balancerLoaded) }
                // Kept as State objects, not only delegates, because EpisodePickerItem receives
                // and writes them directly. Zero means no season or episode is selected.
                val selectedSeasonState = remember { mutableStateOf(0) }
                val selectedEpisodeState = remember { mutableStateOf(0) }
                var selectedSeason by selectedSeasonState
                var selectedEpisode by selectedEpisodeState
                var balancerMovieTranslations by remember(movie.playerIframeUrl) {
                    mutableStateOf<List<TranslationOption>>(cache.balancerTranslations)
                }

                // Player page loads after details so a failed or slow player
                // request never blocks the details view.
                LaunchedEffect(movie.playerIframeUrl) {
                    // Without a player URL there is nothing to fetch. Marking the step loaded lets
                    // the focus and entry effects run, but canPlay stays false since the target
                    // URL is blank.
                    val playerUrl = movie.playerIframeUrl
                    if (playerUrl.isNullOrBlank()) {
                        seriesInfoLoaded = true
                        return@LaunchedEffect
                    }
                    // With cached balancer data the fetch is skipped; seriesInfo and translations
                    // were already seeded by the remembers above. The episode selection below
                    // still runs.
                    if (cache.balancerLoaded) {
                        seriesInfoLoaded = true
                    } else {
                        try {
                            // The player page is fetched off the main thread. pageUrl is passed
                            // along with the player URL.
                            val html = withContext(Dispatchers.IO) {
                                client.fetchPlayerPage(playerUrl, pageUrl, okHttpClient)
                            }
                            // An empty page is only logged; parsing still runs on it and simply
                            // finds nothing.
                            if (html.isEmpty()) {
                                Log.w(
                                    "Welmevex",
                                    "Player page empty — балансер не отдал fileList, озвучки и сезоны показать нельзя. url=$playerUrl"
                                )
                            } else {
                                Log.d(
                                    "Welmevex",
                                    "Player page fetched: ${html.length}b, hasFileList=${html.contains("fileList")}, type=" +
                                        SeriesInfoParser.describeFileListType(html)
                                )
                            }
                            // Series info is tried first. Movie translations are parsed only when
                            // the page is not a series, so a series never fills
                            // balancerMovieTranslations.
                            seriesInfo = SeriesInfoParser.extractSeriesInfo(html)
                            if (seriesInfo == null) {
                                balancerMovieTranslations = SeriesInfoParser.extractMovieTranslations(html)
                                Log.d(
                                    "Welmevex",
                                    "Movie translations: html=${html.length}b, found=${balancerMovieTranslations.size} (" +
                                        balancerMovieTranslations.map { "${it.name}/maxH=${it.maxHeight}" } + ")"
                                )
                            }
                            // The kp id and rating are extras. If ratingForMovie throws, details
                            // keep the values from the first load.
                            val kpId = KpIdParser.extractKpId(html)
                            if (kpId != null) {
                                try {
                                    val kpRating = ratingRepository.ratingForMovie(pageUrl, kpId)
                                    // Copying into details changes the details state, but
                                    // movie.playerIframeUrl stays the same, so this effect is not
                                    // restarted.
                                    details = details?.copy(kpId = kpId, ratingKp = kpRating)
                                    // The updated details are written back so a cached revisit
                                    // also shows the rating.
                                    cache.details = details
                                } catch (e: Exception) {
                                    // The rating is optional; details stay as loaded.
                                }
                            }
                        } finally {
                            // seriesInfoLoaded becomes true whether the fetch and parse completed
                            // or threw, so the Watch button is not left disabled waiting on it.
                            seriesInfoLoaded = true
                        }
                        // The cache is only filled when something was found. An empty result
                        // leaves balancerLoaded false, so the next visit fetches again.
                        if (seriesInfo != null || balancerMovieTranslations.isNotEmpty()) {
                            cache.seriesInfo = seriesInfo
                            cache.balancerTranslations = balancerMovieTranslations
                            cache.balancerLoaded = true
                        }
                    }
                    // The episode target comes from, in order: the URL fragment, the last
                    // selection in episodeWatchStore, then the fragment of a matching
                    // continue-watching entry. Example: pageUrl "x#s2e3" selects season 2 episode
                    // 3 whatever the stores hold.
                    val info = seriesInfo
                    if (info != null) {
                        val fragment = UrlUtils.parseSeriesFragment(pageUrl)
                        val baseUrl = pageUrl.substringBefore('#')
                        // Entries are matched on contentKey with fragments removed on both sides,
                        // so any episode of the series matches the base page.
                        val continueEntry = continueWatchingStore.list().firstOrNull {
                            UrlUtils.contentKey(it.media.id).substringBefore('#') == UrlUtils.contentKey(baseUrl)
                        }
                        val continueFragment = continueEntry?.media?.id?.let { UrlUtils.parseSeriesFragment(it) }
                        val target = fragment
                            ?: (episodeWatchStore.lastSelected(baseUrl)?.let { it.season to it.episode }
                                ?: continueFragment)
                        // The target only counts if that exact season and episode exist in the
                        // parsed episode list; otherwise the balancer's active season and episode
                        // are used.
                        val targetEntry = target?.let { (season, episode) ->
                            info.episodes.firstOrNull { it.season == season && it.episode == episode }
                        }
                        if (targetEntry != null) {
                            selectedSeason = targetEntry.season
                            selectedEpisode = targetEntry.episode
                            // The continue-watching entry is restored only when the chosen target
                            // equals the stored last selection and needsSeriesHistoryRecovery
                            // agrees. For season 2 episode 3, the restored id is "base#s2e3", with
                            // the base URL as the last MediaRef field.
                            val lastSelected = episodeWatchStore.lastSelected(baseUrl)
                            if (lastSelected == EpisodeId(targetEntry.season, targetEntry.episode) &&
                                needsSeriesHistoryRecovery(baseUrl, lastSelected, continueWatchingStore.list())
                            ) {
                                val episodeUrl = "$baseUrl#s${targetEntry.season}e${targetEntry.episode}"
                                // A blank or missing title falls back to titleFallback; a missing
                                // poster becomes an empty string.
                                val title = details?.title?.takeIf { it.isNotBlank() } ?: titleFallback
                                val poster = details?.posterUrl ?: ""
                                continueWatchingStore.restoreSeriesSelection(MediaRef(episodeUrl, title, poster, baseUrl))
                            }
                        } else {
                            selectedSeason = info.activeSeason
                            selectedEpisode = info.activeEpisode
                        }
                    }
                }

                // seriesInfo is null until the player page is parsed. Until then the plain movie
                // iframe URL is the target.
                val isSeries = seriesInfo != null
                // Example: season 2, episode 3 builds an episode-specific iframe URL from the
                // player URL. Season or episode 0 keeps the plain player URL.
                val targetIframeUrl = if (isSeries && selectedSeason > 0 && selectedEpisode > 0) {
                    SeriesInfoParser.buildEpisodeIframeUrl(
                        movie.playerIframeUrl ?: "",
                        selectedSeason,
                        selectedEpisode,
                        null,
                    )
                } else {
                    movie.playerIframeUrl
                }
                val baseUrl = pageUrl.substringBefore('#')
                // The resume key uses the same "base#sXeY" shape as the recovered
                // continue-watching id, for example "base#s2e3"; a movie uses the base URL alone.
                val resumeKey = if (isSeries && selectedSeason > 0 && selectedEpisode > 0) {
                    "$baseUrl#s${selectedSeason}e$selectedEpisode"
                } else {
                    baseUrl
                }
                // Keyed by resumeKey, so picking another episode reloads its saved position. No
                // stored position means 0, which hides the progress label and routes Watch through
                // startOrAsk.
                val savedPosition = remember(resumeKey) { resumeStore.load(resumeKey) ?: 0L }
                val watchProgress = resumeFillProgress(resumeKey, savedPosition, continueWatchingStore.list())
                // Keyed by savedPosition, so a new requester is created whenever the saved
                // position changes.
                val favoriteButtonFocusRequester = remember(savedPosition) { FocusRequester() }
                // Play is allowed only once a target URL exists and the player page step has
                // finished.
                val canPlay = !targetIframeUrl.isNullOrBlank() && seriesInfoLoaded
                val appContext = LocalContext.current.applicationContext
                val prefs = remember { appContext.getSharedPreferences("welmevex_player", Context.MODE_PRIVATE) }
                // The preferred name is read once and remembered, so a name saved by
                // launchPlayback during this visit is not picked up here.
                val rememberedTranslationName = remember { PlayerPreferences.getPreferredTranslationName(prefs) }
                // Translations for the dialog come from, in order: the balancer's movie
                // translations, the selected episode's translations that have idFromBalancer, and
                // finally the details' own translations. A series with season or episode 0 falls
                // to the last case.
                val dialogTranslations: List<TranslationOption> = when {
                    balancerMovieTranslations.isNotEmpty() -> balancerMovieTranslations
                    isSeries && selectedSeason > 0 && selectedEpisode > 0 ->
                        seriesInfo?.episodes
                            ?.firstOrNull { it.season == selectedSeason && it.episode == selectedEpisode }
                            ?.translations
                            ?.filter { it.idFromBalancer }
                            ?: emptyList()
                    else -> movie.translations
                }
                var dialogTranslation by remember { mutableStateOf<TranslationOption?>(null) }
                var dialogQuality by remember { mutableStateOf(0) }
                var dialogStartPosition by remember { mutableStateOf(0L) }
                // Offers 0 (Auto) plus the standard heights up to the selected translation's
                // maxHeight. Example: maxHeight 1080 gives [0, 1080, 720, 480, 360]; maxHeight 0
                // or no translation gives all five heights after 0.
                val qualityChoices = remember(dialogTranslation) {
                    val maxHeight = dialogTranslation?.maxHeight ?: 0
                    var heights = listOf(2160, 1080, 720, 480, 360)
                    if (maxHeight > 0) {
                        heights = heights.filter { it <= maxHeight }
                    }
                    listOf(0) + heights
                }
                // Example with quality 720: a translation with maxHeight 480 is dropped, while
                // those with maxHeight 0 or 1080 stay. Auto keeps the full list.
                val qualityFilteredTranslations = remember(dialogQuality, dialogTranslations) {
                    filterTranslationsByQuality(dialogTranslations, dialogQuality)
                }
                // Remembered so the start-on-entry intent fires at most once while this branch
                // stays composed.
                var playbackIntentHandled by remember { mutableStateOf(false) }

                // Does nothing when targetIframeUrl is null. dialogQuality is read on every call,
                // including the resume path that skips the dialog, so a quality picked in an
                // earlier dialog still steers the translation choice.
                fun launchPlayback(
                    startPosition: Long,
                    translation: TranslationOption?,
                    rememberTranslation: Boolean = false,
                ) {
                    val url = targetIframeUrl ?: return
                    val chosen = pickTranslationForQuality(translation, dialogTranslations, dialogQuality)
                    // The translation name is saved only when the caller asks for it, which the
                    // dialog's Play button does, and a translation was actually chosen.
                    if (rememberTranslation && chosen != null) {
                        PlayerPreferences.setPreferredTranslationName(prefs, chosen.name)
                    }
                    // If dialogTranslations is empty, the player still receives the details'
                    // translations as its list.
                    onWatch(
                        url,
                        displayTitle,
                        startPosition,
                        dialogTranslations.ifEmpty { movie.translations },
                        chosen?.name ?: "",
                        chosen,
                    )
                }

                // The remembered name is matched case-insensitively, falling back to the first
                // translation, or null when the list is empty. Opening the dialog resets quality
                // to Auto and stores the start position for the Play button.
                fun startOrAsk(startPosition: Long) {
                    val remembered = dialogTranslations.firstOrNull {
                        it.name.equals(rememberedTranslationName, ignoreCase = true)
                    } ?: dialogTranslations.firstOrNull()
                    if (shouldOpenPrePlayDialog(targetIframeUrl, seriesInfoLoaded)) {
                        dialogStartPosition = startPosition
                        dialogTranslation = remembered
                        dialogQuality = 0
                        prePlayDialogOpen = true
                    } else {
                        launchPlayback(startPosition, remembered)
                    }
                }

                // Auto-start waits for details, a finished player step and a non-blank target. The
                // intent is marked handled and reported before startOrAsk, so later key changes
                // cannot fire it again. savedPosition is used, so an entry start resumes where the
                // viewer left off.
                LaunchedEffect(startPlaybackOnEntry, details, seriesInfoLoaded, targetIframeUrl, savedPosition) {
                    if (startPlaybackOnEntry && !playbackIntentHandled) {
                        if (details != null && seriesInfoLoaded && !targetIframeUrl.isNullOrBlank()) {
                            playbackIntentHandled = true
                            onPlaybackIntentConsumed()
                            startOrAsk(savedPosition)
                        }
                    }
                }

                // Stays false until requestFocusWindow reports Settled. Until then the effect
                // retries each time one of its keys changes.
                var primaryFocusAssigned by remember { mutableStateOf(false) }
                LaunchedEffect(details != null, seriesInfoLoaded, targetIframeUrl, savedPosition) {
                    if (!isTv) return@LaunchedEffect
                    if (primaryFocusAssigned) return@LaunchedEffect
                    if (details == null || !seriesInfoLoaded) return@LaunchedEffect
                    // canPlay decides between the Watch and favorite requesters. The lambda
                    // reports whether the matching button really holds focus, which
                    // requestFocusWindow uses to judge the outcome.
                    val focus = primaryFocus(canPlay)
                    val requester = if (focus == PrimaryFocus.Watch) watchButtonFocusRequester else favoriteButtonFocusRequester
                    val outcome = requestFocusWindow(requester) {
                        if (focus == PrimaryFocus.Watch) watchFocused else favoriteFocused
                    }
                    primaryFocusAssigned = outcome == FocusWindow.Settled
                }

                // Returns focus to the primary button after the pre-play dialog closes.
                var prePlayWasOpen by remember { mutableStateOf(false) }
                // prePlayWasOpen records an open dialog, so refocusing only happens on an
                // open-to-closed change and not on the first composition, where the dialog starts
                // closed.
                LaunchedEffect(prePlayDialogOpen) {
                    if (!isTv) return@LaunchedEffect
                    if (prePlayDialogOpen) {
                        prePlayWasOpen = true
                        return@LaunchedEffect
                    }
                    if (!prePlayWasOpen) return@LaunchedEffect
                    prePlayWasOpen = false
                    val focus = primaryFocus(canPlay)
                    val requester = if (focus == PrimaryFocus.Watch) watchButtonFocusRequester else favoriteButtonFocusRequester
                    requestFocusWindow(requester) {
                        if (focus == PrimaryFocus.Watch) watchFocused else favoriteFocused
                    }
                }

                // Arguments are positional, so their order must match TouchDetailsContent's
                // parameters. The play and favorite lambdas repeat the TV button logic below.
                if (!isTv) {
                    TouchDetailsContent(
                        movie,
                        displayTitle,
                        releaseYear,
                        rating,
                        seriesInfo,
                        selectedSeason,
                        selectedEpisode,
                        episodeWatchStore.completed(pageUrl.substringBefore('#')),
                        { season: Int, episode: Int ->
                            selectedSeason = season
                            // The selection is stored under the base URL, which is where
                            // lastSelected looks on the next visit to pick the target episode.
                            selectedEpisode = episode
                            episodeWatchStore.markSelected(pageUrl.substringBefore('#'), EpisodeId(season, episode))
                        },
                        savedPosition,
                        watchProgress,
                        canPlay,
                        isCurrentFavorite,
                        {
                            // With a saved position, the position is reloaded from resumeStore at
                            // click time (falling back to the remembered value) and playback
                            // starts without the dialog. Otherwise playback starts from 0 through
                            // startOrAsk.
                            if (savedPosition > 0L) {
                                val position = resumeStore.load(resumeKey) ?: savedPosition
                                val remembered = dialogTranslations.firstOrNull {
                                    it.name.equals(rememberedTranslationName, ignoreCase = true)
                                } ?: dialogTranslations.firstOrNull()
                                launchPlayback(position, remembered)
                            } else {
                                startOrAsk(0L)
                            }
                        },
                        {
                            // The favorite is stored under favoriteId, with the base URL's
                            // contentKey stripped of any query as the last field.
                            favoritesStore.toggle(
                                MediaRef(
                                    favoriteId,
                                    displayTitle,
                                    movie.posterUrl,
                                    UrlUtils.contentKey(pageUrl.substringBefore('#')).substringBefore('?'),
                                )
                            )
                        },
                        onBack,
                    )
                } else {
                    // While the dialog is open, nothing in this row can take focus, so the D-pad
                    // stays inside the overlay.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .focusProperties { canFocus = !prePlayDialogOpen },
                        horizontalArrangement = Arrangement.spacedBy(dims.spaceXl),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier = Modifier
                                .width(260.dp)
                                .height(390.dp)
                                .clip(RoundedCornerShape(radii.xl))
                                .background(colors.surfaceElevated)
                        ) {
                            if (movie.posterUrl.isNotBlank()) {
                                SubcomposeAsyncImage(
                                    model = movie.posterUrl,
                                    contentDescription = displayTitle,
                                    modifier = Modifier.fillMaxSize(),
                                    loading = { KinPosterPlaceholder() },
                                    error = { KinPosterPlaceholder() },
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                KinPosterPlaceholder()
                            }
                        }
                        TvLazyColumn(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            verticalArrangement = Arrangement.spacedBy(dims.spaceMd),
                        ) {
                            item {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(dims.spaceMd),
                                ) {
                                    Text(
                                        text = displayTitle,
                                        color = colors.textPrimary,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.headlineMedium,
                                        modifier = Modifier.weight(1f, fill = false),
                                    )
                                    if (rating != null) {
                                        // Locale.US keeps a dot as the decimal separator whatever
                                        // the device locale; for example 8.04 is shown as "8.0".
                                        Text(
                                            text = String.format(Locale.US, "%.1f", rating),
                                            color = colors.textSecondary,
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                }
                            }
                            // The year row is added only when a year could be derived.
                            if (releaseYear != null) {
                                item {
                                    Text(
                                        text = releaseYear.toString(),
                                        color = colors.textSecondary,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                }
                            }
                            item {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(dims.spaceMd),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Same logic as the touch lambda: resume directly from the
                                    // freshest stored position, or go through startOrAsk for a
                                    // start from 0.
                                    KinPrimaryButton(
                                        onClick = {
                                            if (savedPosition > 0L) {
                                                val position = resumeStore.load(resumeKey) ?: savedPosition
                                                val remembered = dialogTranslations.firstOrNull {
                                                    it.name.equals(rememberedTranslationName, ignoreCase = true)
                                                } ?: dialogTranslations.firstOrNull()
                                                launchPlayback(position, remembered)
                                            } else {
                                                startOrAsk(0L)
                                            }
                                        },
                                        modifier = Modifier
                                            .focusRequester(watchButtonFocusRequester)
                                            .onFocusChanged { watchFocused = it.isFocused },
                                        enabled = canPlay,
                                    ) {
                                        Icon(
                                            painterResource(com.welmevex.tv.R.drawable.ic_play),
                                            null,
                                            Modifier.size(18.dp),
                                        )
                                        Text(stringResource(com.welmevex.tv.R.string.watch))
                                        // The fraction is truncated to a whole percent, so 0.429
                                        // shows "42%". The label appears only with a positive
                                        // saved position and a known progress.
                                        if (savedPosition > 0L && watchProgress != null) {
                                            Text("${(watchProgress * 100).toInt()}%")
                                        }
                                    }
                                    KinSecondaryButton(
                                        onClick = {
                                            favoritesStore.toggle(
                                                MediaRef(
                                                    favoriteId,
                                                    displayTitle,
                                                    movie.posterUrl,
                                                    UrlUtils.contentKey(pageUrl.substringBefore('#')).substringBefore('?'),
                                                )
                                            )
                                        },
                                        modifier = Modifier
                                            .focusRequester(favoriteButtonFocusRequester)
                                            .onFocusChanged { favoriteFocused = it.isFocused },
                                    ) {
                                        // A filled heart marks a title already in favorites.
                                        Text(if (isCurrentFavorite) "♥" else "♡")
                                    }
                                    KinSecondaryButton(onClick = onBack) {
                                        Icon(
                                            painterResource(com.welmevex.tv.R.drawable.ic_arrow_back),
                                            null,
                                            Modifier.size(18.dp),
                                        )
                                        Text(stringResource(com.welmevex.tv.R.string.back))
                                    }
                                }
                            }
                            if (hasEpisodes(seriesInfo)) {
                                // The !! is needed because seriesInfo is a delegated var and
                                // cannot be smart cast.
                                val info = seriesInfo!!
                                item {
                                    Text(
                                        text = stringResource(com.welmevex.tv.R.string.details_episodes),
                                        color = colors.textPrimary,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                }
                                // Seasons and episodes with watched marks; the selection is remembered.
                                item {
                                    // EpisodePickerItem returns a lambda that is invoked with the
                                    // item scope. It gets the shared season and episode State
                                    // objects, so its writes drive the target URL and resume key
                                    // above.
                                    EpisodePickerItem(
                                        info, episodeWatchStore, pageUrl, selectedSeasonState, selectedEpisodeState,
                                        watchButtonFocusRequester, descriptionFocusRequester,
                                    )(this)
                                }
                            }
                            // Three lines of the description with a button opening the full text.
                            if (movie.description.isNotBlank()) {
                                item { DescriptionItem(movie, displayTitle, descriptionFocusRequester)(this) }
                            }
                        }
                    }
                }

                // Drawn after the main content inside the same Box, so the overlay sits on top of
                // it.
                if (prePlayDialogOpen) {
                    // Remembered inside the if, so a fresh requester and flag are created each
                    // time the dialog opens.
                    val playFocusRequester = remember { FocusRequester() }
                    var playFocused by remember { mutableStateOf(false) }
                    // Handles back requests dispatched through the activity; the key handler on
                    // the outer Box also closes the dialog on a Back key.
                    BackHandler { prePlayDialogOpen = false }
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colors.background.copy(alpha = 0.82f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // On TV the panel is fixed at 560dp; on touch devices it fills the width
                        // up to the same maximum.
                        Column(
                            modifier = Modifier
                                .widthIn(max = 560.dp)
                                .then(if (isTv) Modifier.width(560.dp) else Modifier.fillMaxWidth())
                                .clip(RoundedCornerShape(radii.lg))
                                .background(colors.surfaceElevated)
                                .padding(dims.spaceXl),
                            verticalArrangement = Arrangement.spacedBy(dims.spaceMd),
                        ) {
                            // The translation section is hidden when no translation survives the
                            // current quality filter.
                            if (qualityFilteredTranslations.isNotEmpty()) {
                                Text(
                                    text = stringResource(com.welmevex.tv.R.string.player_translation),
                                    color = colors.textPrimary,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                if (isTv) {
                                    TvLazyRow(horizontalArrangement = Arrangement.spacedBy(dims.spaceXs)) {
                                        items(qualityFilteredTranslations) { option ->
                                            KinSecondaryButton(
                                                onClick = {
                                                    dialogTranslation = option
                                                    if (option.maxHeight in 1 until dialogQuality) dialogQuality = 0
                                                },
                                            ) {
                                                // A bullet marks the option equal to the current
                                                // dialog selection.
                                                Text(if (option == dialogTranslation) "• ${option.name}" else option.name)
                                            }
                                        }
                                    }
                                } else {
                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(dims.spaceXs)) {
                                        items(qualityFilteredTranslations) { option ->
                                            KinSecondaryButton(
                                                onClick = {
                                                    dialogTranslation = option
                                                    if (option.maxHeight in 1 until dialogQuality) dialogQuality = 0
                                                },
                                            ) {
                                                Text(if (option == dialogTranslation) "• ${option.name}" else option.name)
                                            }
                                        }
                                    }
                                }
                            }
                            Text(
                                text = stringResource(com.welmevex.tv.R.string.player_quality),
                                color = colors.textPrimary,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            if (isTv) {
                                TvLazyRow(horizontalArrangement = Arrangement.spacedBy(dims.spaceXs)) {
                                    // Choosing a quality also re-picks the translation, keeping
                                    // the current one if it can reach that quality.
                                    items(qualityChoices) { quality ->
                                        KinSecondaryButton(
                                            onClick = {
                                                dialogQuality = quality
                                                dialogTranslation =
                                                    pickTranslationForQuality(dialogTranslation, dialogTranslations, quality)
                                            },
                                        ) {
                                            // Quality 0 is shown as "Auto" and means no height
                                            // cap.
                                            val label = if (quality == 0) "Auto" else "${quality}p"
                                            Text(if (quality == dialogQuality) "• $label" else label)
                                        }
                                    }
                                }
                            } else {
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(dims.spaceXs)) {
                                    items(qualityChoices) { quality ->
                                        KinSecondaryButton(
                                            onClick = {
                                                dialogQuality = quality
                                                dialogTranslation =
                                                    pickTranslationForQuality(dialogTranslation, dialogTranslations, quality)
                                            },
                                        ) {
                                            val label = if (quality == 0) "Auto" else "${quality}p"
                                            Text(if (quality == dialogQuality) "• $label" else label)
                                        }
                                    }
                                }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(dims.spaceMd)) {
                                // The dialog closes before playback starts, and the true argument
                                // saves the chosen translation name as the preferred one.
                                KinPrimaryButton(
                                    onClick = {
                                        prePlayDialogOpen = false
                                        launchPlayback(dialogStartPosition, dialogTranslation, true)
                                    },
                                    modifier = Modifier
                                        .focusRequester(playFocusRequester)
                                        .onFocusChanged { playFocused = it.isFocused },
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(dims.spaceXs),
                                    ) {
                                        Icon(
                                            painterResource(com.welmevex.tv.R.drawable.ic_play),
                                            null,
                                            Modifier.size(18.dp),
                                        )
                                        Text(stringResource(com.welmevex.tv.R.string.watch))
                                    }
                                }
                                KinSecondaryButton(onClick = { prePlayDialogOpen = false }) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(dims.spaceXs),
                                    ) {
                                        Icon(
                                            painterResource(com.welmevex.tv.R.drawable.ic_arrow_back),
                                            null,
                                            Modifier.size(18.dp),
                                        )
                                        Text(stringResource(com.welmevex.tv.R.string.back))
                                    }
                                }
                            }
                        }
                    }
                    // Keyed by Unit inside the if, so it runs each time the dialog enters
                    // composition and, on TV, moves focus to Play.
                    LaunchedEffect(Unit) {
                        if (!isTv) return@LaunchedEffect
                        requestFocusWindow(playFocusRequester) { playFocused }
                    }
                }
            }
        }
    }
}
