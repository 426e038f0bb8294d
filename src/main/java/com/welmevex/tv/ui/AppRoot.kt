package com.welmevex.tv.ui

import android.app.Activity
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.CancellationException
import com.welmevex.tv.AppContainer
import com.welmevex.tv.BuildConfig
import com.welmevex.tv.R
import com.welmevex.tv.account.AccountAccessOwner
import com.welmevex.tv.account.AccountAccessState
import com.welmevex.tv.account.AccountFlowOwner
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.rating.RatingLoadCoordinator
import com.welmevex.tv.subscription.EntitlementAccess
import com.welmevex.tv.subscription.EntitlementAccessOwner
import com.welmevex.tv.subscription.EntitlementAccessScreen
import com.welmevex.tv.subscription.EntitlementVerification
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.adaptive.NavigationStyle
import com.welmevex.tv.ui.catalog.CatalogAnchorHolder
import com.welmevex.tv.ui.catalog.CatalogRatingStateStore
import com.welmevex.tv.ui.catalog.CatalogScreen
import com.welmevex.tv.ui.catalog.CategoryRowState
import com.welmevex.tv.ui.common.GridFocusAnchor
import com.welmevex.tv.ui.common.Kin4ikSplashScreen
import com.welmevex.tv.ui.common.KinErrorState
import com.welmevex.tv.ui.details.DetailsScreen
import com.welmevex.tv.ui.details.DetailsScreenCache
import com.welmevex.tv.ui.details.FocusedMoviePrefetcher
import com.welmevex.tv.ui.focus.FocusTrace
import com.welmevex.tv.ui.focus.TraceComposition
import com.welmevex.tv.ui.library.FavoritesScreen
import com.welmevex.tv.ui.library.HistoryScreen
import com.welmevex.tv.ui.navigation.AppNavigationRail
import com.welmevex.tv.ui.navigation.NavDestination
import com.welmevex.tv.ui.navigation.TouchNavigation
import com.welmevex.tv.ui.player.PlaybackSnapshotSessionGuard
import com.welmevex.tv.ui.player.PlayerScreen
import com.welmevex.tv.ui.player.stablePlaybackMovieId
import com.welmevex.tv.ui.search.SearchScreen
import com.welmevex.tv.ui.search.SearchSessionState
import com.welmevex.tv.ui.settings.SettingsScreen
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.updates.UpdateController
import com.welmevex.tv.updates.UpdateInstallVisibility
import com.welmevex.tv.versioncontrol.VersionUpdateGate
import com.welmevex.tv.versioncontrol.createAppVersionPolicyController

fun startScreenFor(): Screen = Screen.Catalog

/**
 * Autoplay fires once per request: a Details entry with playbackRequestId 5 starts playback only
 * while the consumed id is not 5. The consumed id is recorded through the Details callback, so
 * coming back to the same entry does not start playback again.
 */
fun shouldStartPlaybackOnEntry(details: Screen.Details, consumedRequestId: Long): Boolean =
    details.startPlaybackOnEntry && details.playbackRequestId != consumedRequestId

/**
 * Only the five tab screens map to a destination. A null result keeps the rail and bottom bar off
 * Details, Player, RestoringPlayer and Paywall.
 */
fun navDestinationFor(screen: Screen): NavDestination? = when (screen) {
    is Screen.Catalog -> NavDestination.CATALOG
    is Screen.Search -> NavDestination.SEARCH
    is Screen.Favorites -> NavDestination.FAVORITES
    is Screen.History -> NavDestination.HISTORY
    is Screen.Settings -> NavDestination.SETTINGS
    is Screen.Details, is Screen.Player, is Screen.RestoringPlayer, is Screen.Paywall -> null
}

/**
 * This is the inverse of navDestinationFor for the tab screens. The exhaustive when forces a new
 * destination to pick its screen here.
 */
fun screenForNavDestination(destination: NavDestination): Screen = when (destination) {
    NavDestination.CATALOG -> Screen.Catalog
    NavDestination.SEARCH -> Screen.Search
    NavDestination.FAVORITES -> Screen.Favorites
    NavDestination.HISTORY -> Screen.History
    NavDestination.SETTINGS -> Screen.Settings
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppRoot(appContainer: AppContainer, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val activity = context as? Activity
    val applicationContext = context.applicationContext
    val updateController = remember(applicationContext) { UpdateController(context.applicationContext) }
    val updateSnapshot by updateController.state.collectAsState()
    val versionPolicyController = remember(context.applicationContext) {
        createAppVersionPolicyController(context.applicationContext)
    }
    val versionPolicyState by versionPolicyController.state.collectAsState()
    DisposableEffect(versionPolicyController) { versionPolicyController.check()
        onDispose { versionPolicyController.dispose() } }
    var client by remember { mutableStateOf<WelmevexClient?>(null) }
    val playbackSnapshotStore = remember { PlaybackSnapshotEntryStore() }
    val playbackSnapshotGuard = remember { PlaybackSnapshotSessionGuard() }
    var bootError by remember { mutableStateOf<String?>(null) }
    val networkError = stringResource(R.string.network_error)
    var bootRetryKey by remember { mutableStateOf(0) }
    val contentFocusRequester = remember { FocusRequester() }
    val tabStateHolder = rememberSaveableStateHolder()
    val ratingStates = remember { mutableStateMapOf<Category, CategoryRowState>() }
    val catalogAnchorHolder = remember { CatalogAnchorHolder() }
    var favoritesAnchor by remember { mutableStateOf<GridFocusAnchor?>(null) }
    var historyAnchor by remember { mutableStateOf<GridFocusAnchor?>(null) }
    var searchAnchor by remember { mutableStateOf<GridFocusAnchor?>(null) }
    var searchSession by remember { mutableStateOf(SearchSessionState()) }
    var catalogRestoreVersion by remember { mutableIntStateOf(0) }
    // The saver resolves entries through the snapshot store, so a saved stack can carry the latest
    // playback snapshot rather than the one the Player was opened with.
    val navigationSaver = remember { navigationStateSaver(playbackSnapshotStore::snapshotFor) }
    val navigationState = rememberSaveable(saver = navigationSaver) {
        NavigationRuntimeState(listOf(startScreenFor()))
    }
    var favoritesRestoreVersion by remember { mutableIntStateOf(0) }
    var historyRestoreVersion by remember { mutableIntStateOf(0) }
    var searchRestoreVersion by remember { mutableIntStateOf(0) }
    var activityStarted by remember { mutableStateOf(false) }
    var showSettingsFromRestriction by remember { mutableStateOf(false) }
    var activePlaybackEntryToken by remember { mutableStateOf<Any?>(null) }
    var entitlementTicker by remember { mutableIntStateOf(0) }
    var ratingsVersion by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val accountOwner = remember(appContainer.accountSessionRepository, scope) { AccountAccessOwner(appContainer.accountSessionRepository, scope) }
    val accountAccessState by accountOwner.state.collectAsState()
    val accountRepository = appContainer.accountRepository
    val adaptiveLayout = LocalAdaptiveLayout.current
    // TV wins over touch. A touchscreen with a smallest width of 720 dp reports "tablet" and one
    // of 411 dp reports "phone". Without a touchscreen the type is null.
    val clientDeviceType = when {
        adaptiveLayout.isTv -> "tv"
        context.packageManager.hasSystemFeature("android.hardware.touchscreen") ->
            if (context.applicationContext.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
        else -> null
    }
    // The version is reported only while signed in. Cancellation is rethrown so a restarted effect
    // stops cleanly, and any other failure is dropped because the report is best effort.
    LaunchedEffect(accountAccessState, accountRepository, clientDeviceType) {
        if (accountAccessState == AccountAccessState.SIGNED_IN) {
            accountRepository?.let { repo ->
                try {
                    repo.reportClientVersion(11L, "1.0.10", clientDeviceType)
                } catch (error: CancellationException) { throw error } catch (_: Exception) {}
            }
        }
    }
    val siteAccessSession = accountRepository?.siteAccessSessionContext()
    // The caches are keyed on the site access session, so a new session starts with no cached
    // details.
    val detailsCaches = remember(siteAccessSession) { mutableStateMapOf<String, DetailsScreenCache>() }
    if (appContainer.accountLibrarySyncEnabled) {
        LaunchedEffect(appContainer.accountLibrary, ratingStates) {
            // Each distinct change in the rating row states requests one library sync.
            snapshotFlow { ratingStates.values.toList() }.distinctUntilChanged().collect { appContainer.accountLibrary.requestSync() }
        }
    }
    val entitlementOwner = remember(appContainer.accountSessionRepository, scope) { EntitlementAccessOwner(appContainer.accountSessionRepository, scope, invalidationDelegate = { accountOwner.sessionInvalidated() }) }
    val entitlementState by entitlementOwner.state.collectAsState()
    // Reading the ticker re-evaluates the time-based access decision on every tick.
    entitlementTicker
    val entitlementDecision = entitlementOwner.currentDecision()
    // This is the decision at this composition. Code that runs later re-reads currentDecision()
    // instead of using this value.
    val immediatePaidAccess = entitlementDecision?.protectedAccessAllowed == true
    val protectedWorkScopeOwner = remember(scope) { ProtectedWorkScopeOwner(scope) }
    // The scope may be null. Prefetching and catalog rating loads are then skipped, since both
    // need it.
    val protectedWorkScope = protectedWorkScopeOwner.updateAccess(accountAccessState, entitlementDecision)
    DisposableEffect(protectedWorkScopeOwner) { onDispose { protectedWorkScopeOwner.dispose() } }
    val ratingLoadCoordinator = remember { RatingLoadCoordinator() }
    // The client is captured when the prefetcher is built. A new client or scope builds a new
    // prefetcher, and the DisposableEffect below disposes the old one.
    val focusedMoviePrefetcher = remember(protectedWorkScope, client) {
        val snapshotClient = client
        if (protectedWorkScope == null || snapshotClient == null) null else FocusedMoviePrefetcher(protectedWorkScope) { movie ->
            snapshotClient.getMovieDetails(movie.pageUrl)
        }
    }
    DisposableEffect(focusedMoviePrefetcher) { onDispose { focusedMoviePrefetcher?.dispose() } }
    val catalogRatingStateStore = remember { CatalogRatingStateStore() }

    val currentScreen = navigationState.stack.lastOrNull()
    // Login verified and logout both reset the stack to Catalog. Logout deactivates the library
    // before marking the logout. On invalidation the library and stack are cleared only if the
    // owner actually ended up signed out.
    val accountFlow = remember(appContainer.accountSessionRepository, scope, accountOwner) { AccountFlowOwner(appContainer.accountSessionRepository, scope, { profile ->
        appContainer.accountRepository?.let { repository ->
            appContainer.accountLibrary.activate(appContainer.accountApiUrl, profile.id, repository)
        }
        accountOwner.loginVerified()
        navigationState.stack = listOf(Screen.Catalog)
    }, { navigationState.stack = listOf(Screen.Catalog); accountOwner.loginVerificationUnavailable() }, {
        appContainer.accountLibrary.deactivate()
        accountOwner.logoutStarted()
        navigationState.stack = listOf(Screen.Catalog)
    }, { accountOwner.sessionInvalidated(); if (accountOwner.state.value == AccountAccessState.SIGNED_OUT) { appContainer.accountLibrary.deactivate(); navigationState.stack = listOf(Screen.Catalog) } }) }
    DisposableEffect(accountOwner) { onDispose { accountOwner.dispose() } }
    DisposableEffect(entitlementOwner) { onDispose { entitlementOwner.dispose() } }
    // Sync runs every 60 s only while signed in and the activity is started. A change to either
    // key cancels the loop, and signing out deactivates the library.
    LaunchedEffect(accountAccessState, activityStarted, appContainer.accountLibrary) {
        if (accountAccessState == AccountAccessState.SIGNED_OUT) { appContainer.accountLibrary.deactivate(); return@LaunchedEffect }
        if (accountAccessState != AccountAccessState.SIGNED_IN || !activityStarted) return@LaunchedEffect
        appContainer.accountLibrary.requestSync()
        while (true) { delay(60_000); appContainer.accountLibrary.requestSync() }
    }
    // Foreground state is forwarded only while signed in. Any other state also closes the
    // restriction settings and forgets the active playback entry.
    LaunchedEffect(accountAccessState, activityStarted, entitlementOwner) { if (accountAccessState == AccountAccessState.SIGNED_IN) entitlementOwner.setForeground(activityStarted) else { entitlementOwner.sessionUnavailable(); showSettingsFromRestriction = false; activePlaybackEntryToken = null } }
    // The one-second tick forces recomposition so time-based expiry shows without new data. A
    // refresh is requested only when verified entitlements reach RECHECK_REQUIRED. New
    // entitlements or verification restart the loop with fresh values.
    LaunchedEffect(accountAccessState, entitlementState.entitlements, entitlementState.verification) { if (accountAccessState != AccountAccessState.SIGNED_IN || entitlementState.entitlements == null) return@LaunchedEffect
        while (true) { delay(1_000); entitlementTicker++; val currentDecision = entitlementOwner.currentDecision(); if (entitlementState.verification == EntitlementVerification.VERIFIED && currentDecision?.access == EntitlementAccess.RECHECK_REQUIRED) entitlementOwner.refresh() } }
    LaunchedEffect(accountOwner, accountFlow) {
        accountOwner.checkSavedSession { profile ->
            appContainer.accountRepository?.let { repository ->
                appContainer.accountLibrary.activate(appContainer.accountApiUrl, profile.id, repository)
            }
        }
    }
    // Not signed in clears both the client and the error. On failure the error text comes from the
    // string resolved at composition. An empty stack is rebuilt only after a client was created.
    LaunchedEffect(bootRetryKey, accountAccessState) {
        if (accountAccessState != AccountAccessState.SIGNED_IN) { client = null; bootError = null; return@LaunchedEffect }
        bootError = null
        try {
            client = appContainer.createClient()
            if (navigationState.stack.isEmpty()) {
                navigationState.stack = navigationStackAfterBoot(navigationState.stack)
            }
        } catch (_: Exception) {
            bootError = networkError
        }
    }
    // immediatePaidAccess is the key because the decision object itself may change on every tick.
    LaunchedEffect(bootRetryKey, client, accountAccessState, immediatePaidAccess) {
        if (accountAccessState != AccountAccessState.SIGNED_IN || entitlementDecision?.protectedAccessAllowed != true) return@LaunchedEffect
        try {
            val candidate = appContainer.resolveMirror()
            // After the suspend, the account and access state are read live. The captured values
            // may be stale, and a client must not be created after sign-out or loss of access.
            currentCoroutineContext().ensureActive()
            if (accountOwner.state.value != AccountAccessState.SIGNED_IN || entitlementOwner.currentDecision()?.protectedAccessAllowed != true) return@LaunchedEffect
            val activeClient = client
            // The client is replaced only when the base URL differs. A new client rebuilds
            // everything keyed on it, such as the prefetcher.
            if (activeClient == null || candidate != activeClient.baseUrl) {
                client = appContainer.createClient(candidate)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Keep the current client when the mirror cannot be resolved.
        }
    }

    // Focus moves to the retry action only while the signed-in error state is what is shown.
    LaunchedEffect(bootError, accountAccessState) {
        if (accountAccessState == AccountAccessState.SIGNED_IN && bootError != null) {
            try {
                contentFocusRequester.requestFocus()
            } catch (_: Exception) {
                // Focus requester is attached only while the error state is visible.
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Current lifecycle values are applied before the observer is added. Disposal reports the
    // activity as not started, so the account flow never keeps a stale started flag.
    DisposableEffect(accountFlow, lifecycleOwner) {
        val accountLifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    activityStarted = true
                    accountFlow.setActivityStarted(true)
                }
                // Install status is refreshed each time the app becomes visible.
                Lifecycle.Event.ON_RESUME -> { UpdateInstallVisibility.setAppVisible(true); updateController.refreshInstallStatus() }
                Lifecycle.Event.ON_PAUSE -> UpdateInstallVisibility.setAppVisible(false)
                Lifecycle.Event.ON_STOP -> {
                    activityStarted = false
                    accountFlow.setActivityStarted(false)
                }
                else -> Unit
            }
        }
        activityStarted = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        UpdateInstallVisibility.setAppVisible(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        accountFlow.setActivityStarted(activityStarted)
        lifecycleOwner.lifecycle.addObserver(accountLifecycleObserver)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(accountLifecycleObserver)
            accountFlow.setActivityStarted(false)
        }
    }
    // Settings count as visible when signed out, because the root then shows Settings, or when
    // signed in on the Settings tab or the restriction Settings.
    SideEffect { accountFlow.setSettingsVisible(accountAccessState == AccountAccessState.SIGNED_OUT || (accountAccessState == AccountAccessState.SIGNED_IN && (currentScreen is Screen.Settings || showSettingsFromRestriction))) }
    // The on-screen keyboard hides the bottom destination bar on touch layouts.
    val keyboardOpen = adaptiveLayout.isTouch && WindowInsets.isImeVisible

    // During RECHECK_REQUIRED or EXPIRED, only the Player entry recorded as active keeps running.
    // A new Player cannot start in that state, because opening one re-checks access.
    val playerRecheckRequired = currentScreen is Screen.Player &&
        activePlaybackEntryToken == currentScreen.entryToken &&
        entitlementDecision?.access in setOf(EntitlementAccess.RECHECK_REQUIRED, EntitlementAccess.EXPIRED)
    // Content is null unless signed in with protected access, or unless the active player is in
    // its recheck grace. A null content shows Settings.
    val content = if (accountAccessState == AccountAccessState.SIGNED_IN && (entitlementDecision?.protectedAccessAllowed == true ||
            playerRecheckRequired && entitlementDecision?.access in setOf(EntitlementAccess.RECHECK_REQUIRED, EntitlementAccess.EXPIRED))
    ) {
        ProtectedRootContent(client, currentScreen, bootError)
    } else {
        null
    }
    // A restriction applies to a signed-in user without access, unless the active player is in its
    // recheck grace.
    val accessRestricted = accountAccessState == AccountAccessState.SIGNED_IN && !immediatePaidAccess && !playerRecheckRequired
    // Layout and key tracing treat a null content as Settings, which matches what the root shows.
    val screenForLayout = if (content == null) Screen.Settings else currentScreen

    // Bumping a tab's version asks that screen to restore its saved focus anchor when it is shown
    // again.
    fun requestReturnRestore(screen: Screen) {
        when (screen) {
            is Screen.Catalog -> {
                catalogRestoreVersion += 1
            }
            is Screen.Favorites -> {
                favoritesRestoreVersion += 1
            }
            is Screen.History -> {
                historyRestoreVersion += 1
            }
            is Screen.Search -> {
                searchRestoreVersion += 1
            }
            else -> Unit
        }
    }

    // Back pops one entry and falls back to Catalog from a single entry. [Catalog, Details]
    // becomes [Catalog], and [Search] becomes [Catalog].
    fun goBack() {
        val stack = navigationState.stack
        val target = if (stack.size > 1) stack.dropLast(1) else listOf(Screen.Catalog)
        navigationState.stack = target
        requestReturnRestore(target.last())
    }

    fun openDetails(movie: Movie) {
        navigationState.stack = navigationState.stack + Screen.Details(
            pageUrl = movie.pageUrl,
            title = movie.title,
            posterUrl = movie.posterUrl
        )
    }

    // Loads are de-duplicated per pageUrl by the coordinator. Bumping ratingsVersion makes the
    // Search, Favorites and History lambdas read the cached rating again.
    fun loadCatalogRating(movie: Movie) {
        val workScope = protectedWorkScope ?: return
        val ratingClient = client ?: return
        ratingLoadCoordinator.request(workScope, movie.pageUrl) {
            val rating = appContainer.ratingRepository.load(ratingClient, movie)
            catalogRatingStateStore.update(movie, rating)
            ratingsVersion += 1
        }
    }

    RootExitBackHandlers(
        adaptiveLayout.isTv,
        content != null,
        navigationState.stack.size == 1 && currentScreen is Screen.Catalog,
        accessRestricted && !showSettingsFromRestriction,
        accessRestricted && showSettingsFromRestriction,
        { showSettingsFromRestriction = false },
        { activity?.finish() }
    )
    // In-app back is active only when there is content and the stack is not the single Catalog
    // root. That root case is passed to RootExitBackHandlers.
    BackHandler(enabled = content != null && (navigationState.stack.size > 1 || currentScreen !is Screen.Catalog)) {
        goBack()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (adaptiveLayout.isTouch && screenForLayout !is Screen.Player) {
                    Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
                } else {
                    Modifier
                }
            )
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    val keyCode = when (event.key) {
                        Key.DirectionUp -> KeyEvent.KEYCODE_DPAD_UP
                        Key.DirectionDown -> KeyEvent.KEYCODE_DPAD_DOWN
                        Key.DirectionLeft -> KeyEvent.KEYCODE_DPAD_LEFT
                        Key.DirectionRight -> KeyEvent.KEYCODE_DPAD_RIGHT
                        Key.DirectionCenter -> KeyEvent.KEYCODE_DPAD_CENTER
                        else -> null
                    }
                    keyCode?.let {
                        FocusTrace.dpad(
                            screenForLayout?.let { screen -> screen::class.simpleName } ?: "none",
                            it
                        )
                    }
                }
                false
            }
            .background(Kin4ikTheme.colors.background),
        contentAlignment = Alignment.TopStart
    ) {
        // Branch order sets precedence: the required update gate, then the restriction screen,
        // then Settings, then the boot error, then content, then the splash.
        if (versionPolicyState.updateRequired) {
            VersionUpdateGate(versionPolicyState, updateSnapshot, updateController.enabled, { versionPolicyController.check(); updateController.check() }, updateController::check, updateController::download, updateController::retry, { activity?.let(updateController::install) }, { activity?.let(updateController::continueInstall) })
        } else if (accountAccessState == AccountAccessState.SIGNED_IN && accessRestricted && !showSettingsFromRestriction) {
            EntitlementAccessScreen(
                decision = entitlementDecision,
                verification = entitlementState.verification,
                errorStatus = entitlementState.errorStatus,
                onRetry = entitlementOwner::retry,
                onAccount = { showSettingsFromRestriction = true },
                isRefreshing = entitlementState.isRefreshing,
                failure = entitlementState.failure,
                // The test payment exists only in builds with the payment lab turned on.
                paymentContent = if (BuildConfig.PAYMENT_LAB_ENABLED && accountRepository != null) {
                    { AppRootTestPaymentContent(accountRepository, entitlementOwner)() }
                } else null
            )
        } else if (accountAccessState == AccountAccessState.SIGNED_IN && accessRestricted && showSettingsFromRestriction || content == null) {
            SettingsScreen(
                { showSettingsFromRestriction = false },
                appContainer.accountRepository,
                accountFlow.stateHolder,
                appContainer.accountApiUrl,
                appContainer.accountLibrary,
                appContainer::updateAccountApiUrl,
                appContainer.developerDiagnosticsEnabled,
                { appContainer.updateDeveloperDiagnosticsEnabled(true) },
                { appContainer.updateDeveloperDiagnosticsEnabled(false) },
                accountAccessState,
                {
                    accountOwner.retry { profile ->
                        appContainer.accountRepository?.let { repository ->
                            appContainer.accountLibrary.activate(appContainer.accountApiUrl, profile.id, repository)
                        }
                    }
                },
                entitlementState,
                entitlementDecision,
                entitlementOwner::retry,
                updateSnapshot,
                updateController.enabled,
                updateController::check,
                updateController::download,
                updateController::retry,
                updateController::cancel,
                { activity?.let(updateController::install) },
                { activity?.let(updateController::continueInstall) },
                showSettingsFromRestriction
            )
        } else if (content.bootError != null) {
            KinErrorState(
                title = content.bootError,
                onRetry = { bootRetryKey += 1 },
                modifier = Modifier.focusRequester(contentFocusRequester)
            )
        } else if (content.client != null && content.screen != null) {
            val activeClient = requireNotNull(content.client)
            val screen = requireNotNull(content.screen)
            TraceComposition(screen::class.simpleName ?: "unknown")
            when (screen) {
                is Screen.Details -> tabStateHolder.SaveableStateProvider("Details-" + screen.pageUrl) {
                    DetailsScreen(
                        screen.pageUrl,
                        screen.title,
                        activeClient,
                        appContainer.resumeStore,
                        appContainer.continueWatchingStore,
                        appContainer.episodeWatchStore,
                        appContainer.favoritesStore,
                        appContainer.sessionHttpClient,
                        appContainer.ratingRepository,
                        { iframeUrl, movieId, startPositionMs, translations, preferredTranslation, restoredSnapshot ->
                            if (entitlementOwner.currentDecision()?.protectedAccessAllowed == true) {
                                val player = Screen.Player(
                                    title = screen.title,
                                    iframeUrl = iframeUrl,
                                    movieId = movieId,
                                    startPositionMs = startPositionMs,
                                    translations = translations,
                                    posterUrl = screen.posterUrl,
                                    preferredTranslation = preferredTranslation,
                                    restoredSnapshot = restoredSnapshot,
                                    playbackWriteToken = appContainer.newPlaybackWriteToken()
                                )
                                activePlaybackEntryToken = player.entryToken
                                navigationState.stack = navigationState.stack + player
                            }
                        },
                        { goBack() },
                        shouldStartPlaybackOnEntry(screen, navigationState.consumedPlaybackRequestId),
                        { navigationState.consumedPlaybackRequestId = screen.playbackRequestId },
                        detailsCache = detailsCaches,
                        posterUrl = screen.posterUrl,
                        onRatingResolved = { pageUrl, rating -> appContainer.ratingRepository.remember(pageUrl, rating) },
                        onOpenCatalog = {
                            navigationState.stack = listOf(Screen.Catalog)
                            requestReturnRestore(Screen.Catalog)
                        }
                    )
                }

                is Screen.Paywall -> Unit

                is Screen.Player -> {
                    // The player's stores are released when this entry leaves composition or its
                    // token changes.
                    DisposableEffect(screen.entryToken, appContainer.accountLibrary) {
                        onDispose { appContainer.releasePlayerStores(screen.playbackWriteToken) }
                    }
                    // Stores are tied to the entry token, so each Player entry gets its own write
                    // token's stores.
                    val playerStores = remember(screen.entryToken, appContainer) {
                        appContainer.storesForPlayer(screen.playbackWriteToken)
                    }
                    val movieKey = stablePlaybackMovieId(screen.movieId)
                    val scopeToken = remember(screen.entryToken) { screen.entryToken }
                    // The guard and store are activated after each successful composition.
                    // Snapshots are published only when the guard accepts this entry and movie.
                    SideEffect {
                        playbackSnapshotGuard.activate(scopeToken, movieKey)
                        playbackSnapshotStore.activate(scopeToken, movieKey)
                    }
                    PlayerScreen(
                        title = screen.title,
                        iframeUrl = screen.iframeUrl,
                        activeClient.baseUrl,
                        movieId = screen.movieId,
                        startPositionMs = screen.startPositionMs,
                        playerStores.resume,
                        playerStores.history,
                        playerStores.episodes,
                        appContainer.okHttpClient,
                        appContainer.sessionHttpClient,
                        appContainer.suppressWebViewStreamForInstrumentation,
                        appContainer.playbackPositionSampleForInstrumentation,
                        appContainer.onPlayerStateReadyForInstrumentation,
                        onExit = { activePlaybackEntryToken = null; goBack() },
                        translations = screen.translations,
                        posterUrl = screen.posterUrl,
                        preferredTranslation = screen.preferredTranslation,
                        restoredSnapshot = screen.restoredSnapshot,
                        onSnapshot = { snapshot ->
                            if (playbackSnapshotGuard.accepts(scopeToken, snapshot.movieId)) {
                                playbackSnapshotStore.publish(scopeToken, snapshot)
                            }
                        },
                        isPlaybackAllowed = { entitlementOwner.currentDecision()?.protectedAccessAllowed == true },
                        onPlaybackRevoked = {
                            activePlaybackEntryToken = null
                            navigationState.stack = listOf(Screen.Catalog)
                        }
                    )
                }

                is Screen.RestoringPlayer ->
                    RestoredPlayerHost(
                        screen = screen,
                        client = activeClient,
                        onRestored = { restored ->
                            if (navigationState.stack.lastOrNull() == screen) {
                                // A restored player counts as the active entry only with immediate
                                // access, so it gets no recheck grace otherwise.
                                if (immediatePaidAccess) activePlaybackEntryToken = restored.entryToken
                                navigationState.stack =
                                    navigationState.stack.dropLast(1) + restored
                            }
                        },
                        onBack = ::goBack,
                        onSettings = {
                            FocusTrace.navigation("restoring-player", "settings")
                            navigationState.stack = listOf(Screen.Settings)
                            requestReturnRestore(Screen.Settings)
                        }
                    )

                else -> Box(modifier = Modifier.fillMaxSize()) {
                    // Content start padding equals the rail width for each style. The bottom bar
                    // uses 0 dp here and a 64 dp bottom padding instead, which is dropped while
                    // the keyboard hides the bar.
                    val railWidth = when (adaptiveLayout.navigationStyle) {
                        NavigationStyle.TV_RAIL -> 68.dp
                        NavigationStyle.BOTTOM_BAR -> 0.dp
                        NavigationStyle.TOUCH_RAIL -> 176.dp
                        NavigationStyle.EXPANDED_RAIL -> 220.dp
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = railWidth,
                                bottom = if (adaptiveLayout.navigationStyle == NavigationStyle.BOTTOM_BAR && !keyboardOpen) 64.dp else 0.dp
                            )
                    ) {
                        // Only the active tab's composables exist in the tree; switching tabs
                        // removes the previous screen while its saveable state is kept by key.
                        tabStateHolder.SaveableStateProvider(
                            key = "tab-${screen::class.simpleName}"
                        ) {
                            when (screen) {
                                is Screen.Catalog -> CatalogScreen(
                                    activeClient,
                                    { movie -> catalogRatingStateStore.ratingFor(movie) },
                                    { movie ->
                                        focusedMoviePrefetcher?.onFocused(movie)
                                        loadCatalogRating(movie)
                                    },
                                    { movie -> loadCatalogRating(movie) },
                                    ratingStates,
                                    catalogAnchorHolder,
                                    catalogRestoreVersion,
                                    { movie -> openDetails(movie) }
                                )

                                is Screen.Search -> SearchScreen(
                                    activeClient,
                                    appContainer.searchHistoryStore,
                                    { movie -> openDetails(movie) },
                                    { goBack() },
                                    ratingLookup = { movie ->
                                        // Reading the version refreshes cached ratings after a load completes.
                                        ratingsVersion
                                        appContainer.ratingRepository.cachedRating(movie)
                                    },
                                    session = searchSession,
                                    onUpdateSession = { update -> searchSession = update(searchSession) },
                                    focusAnchor = searchAnchor,
                                    returnToken = searchRestoreVersion,
                                    onFocusAnchor = { searchAnchor = it }
                                )

                                is Screen.Favorites -> FavoritesScreen(
                                    appContainer.favoritesStore,
                                    { movie ->
                                        ratingsVersion
                                        appContainer.ratingRepository.cachedRating(movie)
                                    },
                                    { movie -> openDetails(movie) },
                                    { goBack() },
                                    favoritesAnchor,
                                    favoritesRestoreVersion,
                                    { favoritesAnchor = it }
                                )

                                is Screen.History -> HistoryScreen(
                                    appContainer.continueWatchingStore,
                                    { movie ->
                                        ratingsVersion
                                        appContainer.ratingRepository.cachedRating(movie)
                                    },
                                    { movie -> openDetails(movie) },
                                    { goBack() },
                                    historyAnchor,
                                    historyRestoreVersion,
                                    { historyAnchor = it }
                                )

                                is Screen.Settings -> SettingsScreen(
                                    { goBack() },
                                    appContainer.accountRepository,
                                    accountFlow.stateHolder,
                                    appContainer.accountApiUrl,
                                    appContainer.accountLibrary,
                                    appContainer::updateAccountApiUrl,
                                    appContainer.developerDiagnosticsEnabled,
                                    { appContainer.updateDeveloperDiagnosticsEnabled(true) },
                                    { appContainer.updateDeveloperDiagnosticsEnabled(false) },
                                    accountAccessState,
                                    entitlementState = entitlementState,
                                    entitlementDecision = entitlementDecision,
                                    onRetryEntitlement = entitlementOwner::retry,
                                    updateState = updateSnapshot,
                                    updatesEnabled = updateController.enabled,
                                    onCheckUpdate = updateController::check,
                                    onDownloadUpdate = updateController::download,
                                    onRetryUpdate = updateController::retry,
                                    onCancelUpdate = updateController::cancel,
                                    onInstallUpdate = { activity?.let(updateController::install) },
                                    onContinueInstall = { activity?.let(updateController::continueInstall) }
                                )

                                else -> Unit
                            }
                        }
                    }
                    // Navigation appears only on the five tab screens.
                    val navDestination = navDestinationFor(screen)
                    if (navDestination != null) {
                        val onNavigate: (NavDestination) -> Unit = { destination ->
                            val target = screenForNavDestination(destination)
                            if (screen != target) {
                                FocusTrace.navigation(
                                    screen::class.simpleName ?: "unknown",
                                    target::class.simpleName ?: "unknown"
                                )
                                navigationState.stack = listOf(target)
                                requestReturnRestore(target)
                            }
                        }
                        if (adaptiveLayout.isTv) {
                            AppNavigationRail(
                                selected = navDestination,
                                onSelect = onNavigate,
                                modifier = Modifier.align(Alignment.CenterStart)
                            )
                        } else if (keyboardOpen && adaptiveLayout.navigationStyle == NavigationStyle.BOTTOM_BAR) {
                            Unit
                        } else {
                            TouchNavigation(
                                style = adaptiveLayout.navigationStyle,
                                selected = navDestination,
                                onSelect = onNavigate,
                                modifier = Modifier.align(
                                    if (adaptiveLayout.navigationStyle == NavigationStyle.BOTTOM_BAR) {
                                        Alignment.BottomCenter
                                    } else {
                                        Alignment.CenterStart
                                    }
                                )
                            )
                        }
                    }
                }
            }
        } else {
            Kin4ikSplashScreen()
        }
    }
}
