/*
 * Builds and holds the app's shared services from the application context: session and cookie
 * storage, the library stores, mirror and rating repositories, an OkHttp client, and an account
 * repository bound to a configurable endpoint. Passing an account session repository override
 * switches to fixture mode, where the library stores are plain SharedPreferences stores and
 * account library sync is off; otherwise each store wraps the AccountLibraryCoordinator. The
 * account endpoint and repository sit in Compose mutable state, so readers see the replacement
 * made by updateAccountApiUrl. Every client from createClient shares one cookie jar, one details
 * provider and one movie details store, and close releases the coordinator.
 */
package com.welmevex.tv

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.welmevex.tv.account.AccountApi
import com.welmevex.tv.account.AccountEndpointSettings
import com.welmevex.tv.account.AccountRepository
import com.welmevex.tv.account.AccountSessionRepository
import com.welmevex.tv.account.DeveloperDiagnosticsPreference
import com.welmevex.tv.account.EndpointChangeDecision
import com.welmevex.tv.account.SecureAccountStorage
import com.welmevex.tv.account.SharedPreferencesDeveloperDiagnosticsStore
import com.welmevex.tv.account.accountRepositoryEndpointOrNull
import com.welmevex.tv.account.endpointChangeDecision
import com.welmevex.tv.account.invalidateAccountSessionContext
import com.welmevex.tv.account.isSiteAccessUiLabEndpoint
import com.welmevex.tv.account.normalizeAccountEndpoint
import com.welmevex.tv.account.siteAccessUiLabEndpoints
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.client.SessionCookieJar
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.library.FavoritesStore
import com.welmevex.tv.data.library.SharedPrefsContinueWatchingStore
import com.welmevex.tv.data.library.SharedPrefsEpisodeWatchStore
import com.welmevex.tv.data.library.SharedPrefsFavoritesStore
import com.welmevex.tv.data.library.sync.AccountLibraryCoordinator
import com.welmevex.tv.data.library.sync.PlaybackBoundStores
import com.welmevex.tv.data.library.sync.playbackBoundStores
import com.welmevex.tv.data.library.sync.SyncedContinueWatchingStore
import com.welmevex.tv.data.library.sync.SyncedEpisodeWatchStore
import com.welmevex.tv.data.library.sync.SyncedFavoritesStore
import com.welmevex.tv.data.library.sync.SyncedResumeStore
import com.welmevex.tv.data.mirror.MirrorCache
import com.welmevex.tv.data.mirror.MirrorRepository
import com.welmevex.tv.data.mirror.SharedPrefsMirrorCache
import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.rating.RatingRepository
import com.welmevex.tv.data.rating.SharedPrefsRatingCache
import com.welmevex.tv.data.resume.ResumeStore
import com.welmevex.tv.data.resume.SharedPrefsResumeStore
import com.welmevex.tv.data.search.SearchHistoryStore
import com.welmevex.tv.data.search.SharedPrefsSearchHistoryStore
import com.welmevex.tv.data.session.SharedPrefsSessionStore
import com.welmevex.tv.siteaccess.AccountSiteAccessDetailsProvider
import com.welmevex.tv.siteaccess.MovieDetailsStore
import com.welmevex.tv.siteaccess.SiteAccessDetailsProvider
import com.welmevex.tv.ui.player.PlaybackPositionSampleForInstrumentation
import com.welmevex.tv.ui.player.PlayerStateHolder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The three instrumentation parameters are only stored here for other code to read; the container
 * itself only uses the session repository override.
 */
class AppContainer internal constructor(context: Context,
    private val accountSessionRepositoryOverride: AccountSessionRepository? = null,
    internal val suppressWebViewStreamForInstrumentation: Boolean = false,
    internal val playbackPositionSampleForInstrumentation: (() -> PlaybackPositionSampleForInstrumentation?)? = null,
    internal val onPlayerStateReadyForInstrumentation: ((PlayerStateHolder?) -> Unit)? = null) : AutoCloseable {
    val sessionStore: SharedPrefsSessionStore = SharedPrefsSessionStore(context.applicationContext)
    val accountLibrary: AccountLibraryCoordinator = AccountLibraryCoordinator(context.applicationContext)
    /**
     * True exactly when an override is supplied, and fixed for the container's lifetime, so the
     * store choices below are made once and never switch.
     */
    private val legacyFixtureMode = accountSessionRepositoryOverride != null
    internal val accountLibrarySyncEnabled get() = !legacyFixtureMode
    val resumeStore: ResumeStore = if (legacyFixtureMode) SharedPrefsResumeStore(
        context.applicationContext,
    ) else SyncedResumeStore(accountLibrary)
    val searchHistoryStore: SearchHistoryStore = SharedPrefsSearchHistoryStore(context.applicationContext)
    val favoritesStore: FavoritesStore = if (legacyFixtureMode) SharedPrefsFavoritesStore(
        context.applicationContext,
    ) else SyncedFavoritesStore(accountLibrary)
    val continueWatchingStore: ContinueWatchingStore = if (legacyFixtureMode) SharedPrefsContinueWatchingStore(
        context.applicationContext,
    ) else SyncedContinueWatchingStore(accountLibrary)
    val episodeWatchStore: EpisodeWatchStore = if (legacyFixtureMode) SharedPrefsEpisodeWatchStore(
        context.applicationContext,
    ) else SyncedEpisodeWatchStore(accountLibrary)
    /**
     * In fixture mode the stores are returned as they are, with no gate. Otherwise every playback
     * write goes through accountLibrary.persistPlaybackIfAllowed with this token, so the
     * coordinator decides per token, including a null one, whether the write happens.
     */
    internal fun storesForPlayer(token: String?): PlaybackBoundStores {
        if (legacyFixtureMode) return PlaybackBoundStores(
            resumeStore,
            continueWatchingStore,
            episodeWatchStore,
        )
        return playbackBoundStores(
            resumeStore,
            continueWatchingStore,
            episodeWatchStore,
            writeIfAllowed = { action -> accountLibrary.persistPlaybackIfAllowed(token, action) },
        )
    }

    /**
     * Backed by sessionStore and shared by every client from createClient and by
     * sessionHttpClient, so they all see the same session cookies.
     */
    val cookieJar: SessionCookieJar = SessionCookieJar(sessionStore)
    val mirrorCache: MirrorCache = SharedPrefsMirrorCache(context.applicationContext)
    /**
     * Passed both to MirrorRepository and to every WelmevexClient, so the two always agree on this
     * setting.
     */
    private val preferSiteAccessMirror = true
    val mirrorRepository: MirrorRepository = MirrorRepository(
        cache = mirrorCache,
        preferSiteAccessMirror = preferSiteAccessMirror,
    )
    /**
     * Base client with 15-second connect and read timeouts and no cookie jar; the account API and
     * rating lookups use it directly, and sessionHttpClient is derived from it.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder().connectTimeout(
        15,
        TimeUnit.SECONDS,
    ).readTimeout(15, TimeUnit.SECONDS).followRedirects(true).build()
    /**
     * With this value, the lab checks below are false: overrides are allowed and the preferences
     * name resolves to "account_endpoint_v1".
     */
    private val accountProfile = "configured"
    private val accountStorage = SecureAccountStorage(context.applicationContext, accountProfile)
    private val developerDiagnosticsPreference = DeveloperDiagnosticsPreference(
        SharedPreferencesDeveloperDiagnosticsStore(context.applicationContext),
    )
    /**
     * Seeded from the persisted preference so the first read after startup matches what was last
     * saved.
     */
    private var developerDiagnosticsEnabledState = mutableStateOf(
        developerDiagnosticsPreference.isEnabled(),
    )
    val developerDiagnosticsEnabled: Boolean get() = developerDiagnosticsEnabledState.value
    /**
     * Persists first, then updates the state, so Compose readers only observe a value that has
     * already been stored.
     */
    fun updateDeveloperDiagnosticsEnabled(enabled: Boolean) {
        developerDiagnosticsPreference.setEnabled(enabled)
        developerDiagnosticsEnabledState.value = enabled
    }

    private val accountEndpointSettings = AccountEndpointSettings(
        context = context.applicationContext,
        defaultEndpoint = "https://203.0.113.10",
        allowOverrides = accountProfile == "configured" || accountProfile == "lab-site-access-ui",
        preferencesName = if (accountProfile == "lab-site-access-ui") "account_endpoint_lab_site_access_ui_v1" else "account_endpoint_v1",
    )
    // The lab profile falls back to the default endpoint when the stored one is not a lab endpoint.
    private var accountApiUrlState = mutableStateOf(
        runCatching {
            // If reading the stored endpoint throws, the value falls back to an empty string.
            // Outside the lab profile the stored value is kept as read.
            accountEndpointSettings.current(accountStorage.sessionEndpoint())
        }.getOrDefault("").let { stored ->
            if (accountProfile != "lab-site-access-ui" || stored.isSiteAccessUiLabEndpoint()) stored else "https://203.0.113.10"
        },
    )
    /**
     * Must come after accountApiUrlState, okHttpClient and accountStorage, because
     * createAccountRepository and the accountApiUrl getter read them during construction.
     */
    private var accountRepositoryState = mutableStateOf(createAccountRepository(accountApiUrl))

    private val movieDetailsStore = MovieDetailsStore()
    /**
     * Reads accountRepository on each call rather than capturing it, so after an endpoint change
     * requests go through the new repository. With no repository, getMovieDetails throws
     * IllegalStateException.
     */
    private val siteAccessDetailsProvider = object : SiteAccessDetailsProvider {
        override val cacheContext: Any?
            get() = accountRepository?.siteAccessSessionContext()

        override suspend fun getMovieDetails(mirror: String, path: String): MovieDetails = AccountSiteAccessDetailsProvider(
            accountRepository ?: throw IllegalStateException("Account unavailable"),
        ).getMovieDetails(mirror, path)
    }

    /**
     * Uses the base client, so rating requests carry no session cookies.
     */
    val ratingRepository: RatingRepository = RatingRepository(
        cache = SharedPrefsRatingCache(context.applicationContext),
        okHttpClient = okHttpClient,
    )

    val accountApiUrl: String get() = accountApiUrlState.value
    val accountRepository: AccountRepository? get() = accountRepositoryState.value
    /**
     * An override, when given, always wins over the endpoint-based repository.
     */
    val accountSessionRepository: AccountSessionRepository? get() = accountSessionRepositoryOverride
        ?: accountRepository

    /**
     * Yields null when the URL does not parse to an endpoint or, under the lab profile, when the
     * endpoint is not in siteAccessUiLabEndpoints. Each API trace is logged under the tag
     * "AccountAPI".
     */
    private fun createAccountRepository(url: String): AccountRepository? = accountRepositoryEndpointOrNull(url)
        ?.takeIf { endpoint -> accountProfile != "lab-site-access-ui" || endpoint in siteAccessUiLabEndpoints }
        ?.let { endpoint ->
            AccountRepository(
                api = AccountApi(endpoint, okHttpClient),
                storage = accountStorage,
                onTrace = { trace -> Log.i("AccountAPI", trace.toLogLine()) },
            )
        }

    /**
     * A profile other than the two allowed ones fails check with IllegalStateException. Under the
     * lab profile, non-lab input fails require with IllegalArgumentException.
     */
    fun updateAccountApiUrl(input: String, confirmedSessionReset: Boolean = false) {
        check(accountProfile == "configured" || accountProfile == "lab-site-access-ui") {
            "Изменение сервера отключено для этого профиля сборки."
        }
        if (accountProfile == "lab-site-access-ui") {
            require(input.isSiteAccessUiLabEndpoint()) {
                "Тестовая сборка допускает только два изолированных HTTPS-сервера."
            }
        }
        val next = normalizeAccountEndpoint(input)
        // Taken from the repository current before the change, so the decision reflects the
        // session that would be lost.
        val hadSession = accountRepository?.hasSession() == true
        // NO_CHANGE returns before anything is saved. CONFIRM_SESSION_RESET throws
        // IllegalStateException, so the caller must call again with confirmedSessionReset set to
        // true. SAVE_AND_RESET_SESSION clears the stored session context before the new endpoint
        // is saved; any other decision continues without clearing it.
        when (endpointChangeDecision(accountApiUrl, next, hadSession, confirmedSessionReset)) {
            EndpointChangeDecision.NO_CHANGE -> return
            EndpointChangeDecision.CONFIRM_SESSION_RESET -> check(false) { "Подтвердите завершение сессии перед сменой сервера." }
            EndpointChangeDecision.SAVE_AND_RESET_SESSION -> invalidateAccountSessionContext(accountStorage)
            else -> Unit
        }
        // The new endpoint is persisted and library sync is deactivated before the new repository
        // is built. Cached movie details are then cleared so details from the previous endpoint
        // are not served. Only then are the URL and repository states published.
        accountEndpointSettings.save(next)
        accountLibrary.deactivate()
        val nextRepository = createAccountRepository(next)
        movieDetailsStore.clear()
        accountApiUrlState.value = next
        accountRepositoryState.value = nextRepository
    }

    /**
     * Each call builds a new client; without a baseUrl, it takes the mirror repository's cached or
     * default mirror.
     */
    fun createClient(baseUrl: String? = null): WelmevexClient = WelmevexClient(
        baseUrl = baseUrl ?: mirrorRepository.cachedOrDefault(),
        cookieJar = cookieJar,
        preferSiteAccessMirror = preferSiteAccessMirror,
        siteAccessDetailsProvider = siteAccessDetailsProvider,
        movieDetailsCache = movieDetailsStore,
    )

    /**
     * Delegates to the mirror repository.
     */
    suspend fun resolveMirror(): String = mirrorRepository.resolveMirror()

    /**
     * Releases the library coordinator.
     */
    override fun close() {
        accountLibrary.close()
    }

    /**
     * Built with newBuilder, so it shares the base client's connection pool, dispatcher and
     * timeouts and adds only the session cookie jar.
     */
    val sessionHttpClient: OkHttpClient = okHttpClient.newBuilder().cookieJar(
        cookieJar,
    ).build()
}
