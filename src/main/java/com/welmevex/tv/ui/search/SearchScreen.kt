/*
 * Builds the search screen: it keeps the query, results, loading flag and error in a session owned
 * by the caller, changed only through onUpdateSession transforms, and runs a search effect keyed
 * on the normalized query and a request epoch. Typing goes through updateQuery, which bumps the
 * epoch and clears old results; the effect then waits 400 ms, unless that epoch was marked
 * immediate, calls client.search, and writes results back only if the query and epoch still match.
 * Voice input runs a SpeechRecognizer whose listener feeds recognized text into the same query
 * path. On TV the screen lays out its own D-pad UI, with effects that move focus to results, the
 * retry button, history chips or a restored card. Otherwise it passes the same state and handlers
 * to TouchSearchContent.
 */
package com.welmevex.tv.ui.search

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.itemsIndexed
import androidx.tv.foundation.lazy.grid.rememberTvLazyGridState
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.search.SearchHistoryStore
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.catalog.catalogItemKey
import com.welmevex.tv.ui.common.CardGeometry
import com.welmevex.tv.ui.common.GridFocusAnchor
import com.welmevex.tv.ui.common.KinEmptyState
import com.welmevex.tv.ui.common.KinErrorState
import com.welmevex.tv.ui.common.KinLoadingState
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.common.MovieCard
import com.welmevex.tv.ui.common.awaitVisibleIndex
import com.welmevex.tv.ui.common.resolveRestoreIndex
import com.welmevex.tv.ui.theme.Kin4ikTheme
import kotlinx.coroutines.delay
import java.util.Locale
import java.util.concurrent.CancellationException

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchScreen(
    client: WelmevexClient,
    searchHistory: SearchHistoryStore,
    onMovieClick: (Movie) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    ratingLookup: (Movie) -> Double? = { null },
    session: SearchSessionState = SearchSessionState(),
    onUpdateSession: ((SearchSessionState) -> SearchSessionState) -> Unit = {},
    focusAnchor: GridFocusAnchor? = null,
    returnToken: Int = 0,
    onFocusAnchor: (GridFocusAnchor) -> Unit = {}
) {
    // When tv is false, every focus and IME effect below returns at once and the function returns
    // right after TouchSearchContent, so no TV layout is built.
    val tv = LocalAdaptiveLayout.current.isTv
    val query = session.query
    // Every comparison in the search effect uses this normalized form, so queries that
    // normalizedSearchQuery maps to the same string count as one request.
    val trimmedQuery = normalizedSearchQuery(query)
    // Recomputed only when the session hands over a different results list, not on every
    // recomposition.
    val displayResults = remember(session.results) { visibleSearchResults(session.results) }
    // The phase picks the content branch in both layouts and is a key of the TV focus effect, so a
    // phase change can move focus.
    val phase = searchUiPhase(
        query,
        session.lastCompletedQuery,
        session.isLoading,
        session.error,
        displayResults
    )
    val dimensions = Kin4ikTheme.dimensions
    val colors = Kin4ikTheme.colors
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Lets the long-running search effect read the newest session without adding session to its
    // keys, which would restart it on every update.
    val currentState = rememberUpdatedState(session)
    val gridState = rememberTvLazyGridState()
    val searchFocus = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    // Keyed by the lowercased history text. Entries are created when a chip is composed and never
    // removed here, so a lookup succeeds only for chips composed at least once.
    val chipFocusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    // Keyed by catalogItemKey, the same key the grid uses and the focus anchor stores as movieId.
    val cardFocusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    // A local copy of the store's list. It is reloaded after each add or clear and whenever
    // returnToken or the store changes.
    var history by remember(searchHistory) { mutableStateOf(searchHistory.list()) }
    var isFieldFocused by remember { mutableStateOf(false) }
    var isEditing by remember { mutableStateOf(false) }
    var hasShownIme by remember { mutableStateOf(false) }
    var pendingResultsFocus by remember { mutableStateOf(false) }
    // Incremented on every query change and explicit request. Because it is a key of the search
    // effect, each bump cancels the running search and starts a new one.
    var requestEpoch by remember { mutableIntStateOf(0) }
    // Holds the epoch that should skip the debounce. It starts at -1 so it cannot match
    // requestEpoch, which starts at 0, before the first explicit request.
    var immediateEpoch by remember { mutableIntStateOf(-1) }
    var voiceError by remember { mutableStateOf<String?>(null) }
    var isListening by remember { mutableStateOf(false) }

    // Only writes history and never starts a search. Input that normalizes to empty is ignored.
    fun commitSearch(value: String) {
        val normalized = normalizedSearchQuery(value)
        if (normalized.isNotEmpty()) {
            searchHistory.add(normalized)
            history = searchHistory.list()
        }
    }

    // Clears pendingResultsFocus and the voice error, then bumps the epoch so any debounced or
    // running search for the old text is dropped. Resetting lastCompletedQuery keeps the effect
    // from treating the new text as already done, and isLoading is true only when the new text is
    // non-empty after normalizing.
    fun updateQuery(value: String) {
        pendingResultsFocus = false
        voiceError = null
        requestEpoch += 1
        onUpdateSession {
            it.copy(
                query = value,
                results = emptyList(),
                lastCompletedQuery = null,
                isLoading = normalizedSearchQuery(value).isNotEmpty(),
                error = null
            )
        }
    }

    // Marks the current epoch as immediate so the search effect skips the debounce.
    fun requestImmediately() {
        // The bump restarts the effect even when the query is unchanged. For example, epoch 3
        // becomes 4 and immediateEpoch becomes 4, so the restarted effect sees a match and skips
        // the delay.
        requestEpoch += 1
        immediateEpoch = requestEpoch
        // Setting isLoading matters for a repeated query: otherwise the effect's early return sees
        // lastCompletedQuery equal to the query with isLoading false and never fetches again.
        if (trimmedQuery.isNotEmpty()) {
            onUpdateSession { it.copy(isLoading = true, error = null) }
        }
    }

    // Saves history, leaves edit mode and hides the IME before the immediate request, so the focus
    // effect, which does nothing while editing, can move focus to the first result once it
    // arrives.
    fun submitSearch() {
        commitSearch(query)
        isEditing = false
        hasShownIme = false
        keyboardController?.hide()
        pendingResultsFocus = trimmedQuery.isNotEmpty()
        requestImmediately()
    }

    // Read during composition because stringResource is composable. The effect and the error UI
    // use this captured text as the fallback message.
    val errorMessage = stringResource(R.string.search_error)
    // Read here so that each change to requestEpoch becomes a new key for the effect below.
    val currentRequestEpoch = requestEpoch

    LaunchedEffect(trimmedQuery, currentRequestEpoch, client) {
        if (trimmedQuery.isEmpty()) {
            return@LaunchedEffect
        }
        // Skips the fetch when the session already holds a finished result for this exact query,
        // for example a session kept by the caller and shown again.
        if (currentState.value.lastCompletedQuery == trimmedQuery && !currentState.value.isLoading) {
            return@LaunchedEffect
        }
        // Captures the epoch this run serves. Later reads of requestEpoch inside the coroutine see
        // the live state, so a mismatch means a newer request exists.
        val epoch = requestEpoch
        // Typed input is debounced; explicit submits run right away.
        if (immediateEpoch != epoch) {
            delay(400L)
        }
        // Checked again after the delay: if the user kept typing, or another request bumped the
        // epoch, this run stops without touching the session.
        if (normalizedSearchQuery(currentState.value.query) != trimmedQuery ||
            requestEpoch != epoch
        ) {
            return@LaunchedEffect
        }
        // The same guard is repeated inside each transform because onUpdateSession applies it to
        // whatever session is current then, so output from an older epoch never overwrites a newer
        // query.
        onUpdateSession { current ->
            if (normalizedSearchQuery(current.query) != trimmedQuery || requestEpoch != epoch) {
                current
            } else {
                current.copy(isLoading = true, error = null)
            }
        }
        try {
            val results = client.search(trimmedQuery)
            onUpdateSession { current ->
                if (normalizedSearchQuery(current.query) != trimmedQuery || requestEpoch != epoch) {
                    current
                } else {
                    current.copy(
                        results = results,
                        lastCompletedQuery = trimmedQuery,
                        isLoading = false,
                        error = null
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            onUpdateSession { current ->
                if (normalizedSearchQuery(current.query) != trimmedQuery || requestEpoch != epoch) {
                    current
                } else {
                    // Falls back to the localized search error when the exception has no message.
                    current.copy(
                        isLoading = false,
                        error = e.message ?: errorMessage
                    )
                }
            }
        }
    }
    // Read in composition so the effect below restarts each time the IME appears or hides.
    val imeVisible = WindowInsets.isImeVisible
    // On TV, entering edit mode focuses the field and then shows the keyboard. Leaving edit mode
    // resets hasShownIme, so the next edit session waits for the IME to appear again.
    LaunchedEffect(isEditing) {
        if (!tv) {
            return@LaunchedEffect
        }
        if (!isEditing) {
            hasShownIme = false
            return@LaunchedEffect
        }
        withFrameNanos {}   // даём полю взять фокус ДО показа IME
        searchFocus.requestFocus()
        keyboardController?.show()
    }
    // Leaves edit mode once the IME that was shown gets closed.
    LaunchedEffect(imeVisible, isEditing) {
        if (!tv) {
            return@LaunchedEffect
        }
        // hasShownIme stops edit mode from closing in the frames between isEditing becoming true
        // and the IME actually appearing, while imeVisible is still false. Only after the IME has
        // been seen does its hiding end edit mode.
        if (isEditing && imeVisible) {
            hasShownIme = true
        } else if (isEditing && hasShownIme && !imeVisible) {
            isEditing = false
        }
    }

    // Active only while editing on TV, so Back first leaves edit mode and hides the keyboard.
    // Otherwise Back goes to the other handlers.
    BackHandler(enabled = tv && isEditing) {
        isEditing = false
        keyboardController?.hide()
    }

    LaunchedEffect(returnToken, searchHistory) {
        history = searchHistory.list()
    }

    // A returnToken above 0 marks a return from a movie card, and 0 means first entry. The phase,
    // results and history used here are the values from the composition that launched the effect.
    LaunchedEffect(returnToken) {
        if (!tv) return@LaunchedEffect
        withFrameNanos {}   // кадр для composition
        // Возврат с карточки: фокус на якорь, если он ещё есть в текущем списке
        if (returnToken > 0 && phase == SearchUiPhase.RESULTS) {
            val itemKeys = displayResults.map { it.catalogItemKey() }
            // Without an anchor it tries index 0. A null result means there is no target, and
            // focus is left unchanged.
            val targetIndex = resolveRestoreIndex(itemKeys, focusAnchor?.movieId, focusAnchor?.itemIndex ?: 0)
                ?: return@LaunchedEffect
            gridState.scrollToItem(targetIndex)
            // Waits until the scrolled-to index appears among the visible grid items, because a
            // FocusRequester can only focus a node that is laid out. If that never happens, no
            // focus is requested.
            if (!awaitVisibleIndex(targetIndex) { gridState.layoutInfo.visibleItemsInfo.map { it.index } }) return@LaunchedEffect
            withFrameNanos {}
            cardFocusRequesters[itemKeys[targetIndex]]?.requestFocus()
            return@LaunchedEffect
        }
        if (phase == SearchUiPhase.HISTORY && history.isNotEmpty()) {
            // Lowercased with Locale.ROOT to match the key used when chips are composed, so case
            // mapping does not depend on the device locale.
            val firstKey = history.first().lowercase(Locale.ROOT)
            withFrameNanos {}
            // Falls back to the search field when the first chip has not registered a requester
            // yet.
            chipFocusRequesters[firstKey]?.requestFocus() ?: searchFocus.requestFocus()
            return@LaunchedEffect
        }
        searchFocus.requestFocus()
    }

    // Never moves focus while the field is being edited. pendingResultsFocus is cleared only after
    // it has been used, so later phase changes do not pull focus again.
    LaunchedEffect(phase, isEditing, pendingResultsFocus) {
        if (!tv) {
            return@LaunchedEffect
        }
        if (isEditing) {
            return@LaunchedEffect
        }
        if (pendingResultsFocus && phase == SearchUiPhase.RESULTS) {
            // With an empty results list the pending flag stays set and nothing is focused.
            val firstResult = displayResults.firstOrNull() ?: return@LaunchedEffect
            gridState.scrollToItem(0)
            if (!awaitVisibleIndex(0) { gridState.layoutInfo.visibleItemsInfo.map { it.index } }) return@LaunchedEffect
            withFrameNanos {}
            cardFocusRequesters[firstResult.catalogItemKey()]?.requestFocus()
            pendingResultsFocus = false
        } else if (phase == SearchUiPhase.ERROR) {
            withFrameNanos {}
            retryFocus.requestFocus()
            pendingResultsFocus = false
        }
        else if (pendingResultsFocus && phase == SearchUiPhase.EMPTY) {
            searchFocus.requestFocus()
            pendingResultsFocus = false
        }
    }

    // Any exception from the availability check counts as no recognition, which leaves
    // speechRecognizer null and hides the mic button.
    val recognitionAvailable = remember(context) {
        try {
            SpeechRecognizer.isRecognitionAvailable(context)
        } catch (_: Exception) {
            false
        }
    }
    // One recognizer per context. A null value turns voice search off, and the DisposableEffect
    // below destroys the instance when it is replaced or the screen leaves.
    val speechRecognizer = remember(context, recognitionAvailable) {
        if (!recognitionAvailable) {
            null
        } else {
            try {
                SpeechRecognizer.createSpeechRecognizer(context)
            } catch (_: Exception) {
                null
            }
        }
    }

    // Resolved during composition because the recognizer callbacks below run outside composition
    // and cannot call stringResource.
    val noResultsMessage = stringResource(R.string.voice_search_no_result)
    val networkMessage = stringResource(R.string.voice_search_error_network)
    val micMessage = stringResource(R.string.voice_search_error_mic)
    val activeMessage = stringResource(R.string.voice_search_error_busy)

    // Does nothing without a recognizer. Edit mode and the keyboard are closed first, and
    // isListening becomes true only if startListening did not throw; a throw shows the no-result
    // message.
    fun startListening() {
        val recognizer = speechRecognizer ?: return
        isEditing = false
        keyboardController?.hide()
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Recognition uses the fixed language tag ru-RU whatever the device locale is. Partial
            // results are off, so text arrives only through onResults.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
            recognizer.startListening(intent)
            isListening = true
        } catch (_: Exception) {
            isListening = false
            voiceError = noResultsMessage
        }
    }

    // Wrapped in rememberUpdatedState so the listener, installed once per recognizer, always calls
    // the lambda from the latest composition with current closures.
    val onVoiceResultState = rememberUpdatedState<(String) -> Unit> { spoken ->
        if (spoken.isBlank()) {
            voiceError = noResultsMessage
        } else {
            // updateQuery runs first because it clears pendingResultsFocus, which is then set
            // again. For example, epoch 5 becomes 6 in updateQuery and 7 here, immediateEpoch
            // becomes 7, and the restarted effect skips the debounce. requestImmediately is not
            // reused here because its check reads trimmedQuery from the older composition, which
            // still holds the previous text.
            updateQuery(spoken)
            commitSearch(spoken)
            pendingResultsFocus = true
            requestEpoch += 1
            immediateEpoch = requestEpoch
        }
    }
    val onVoiceErrorState = rememberUpdatedState<(String) -> Unit> { notice ->
        voiceError = notice
    }
    // Installs the listener once per recognizer instance and destroys that instance on dispose.
    // Errors thrown by destroy are swallowed.
    DisposableEffect(speechRecognizer) {
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: android.os.Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onError(error: Int) {
                // Network and timeout errors share one message, and audio and busy errors get
                // their own. Every other code, including no-match and speech timeout, shows the
                // no-result message.
                val message = when (error) {
                    SpeechRecognizer.ERROR_NETWORK,
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> networkMessage
                    SpeechRecognizer.ERROR_AUDIO -> micMessage
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> activeMessage
                    else -> noResultsMessage
                }
                isListening = false
                onVoiceErrorState.value(message)
            }
            override fun onResults(results: android.os.Bundle?) {
                // Takes the first recognition candidate. A null bundle or an empty list gives an
                // empty string, which goes down the blank path.
                val recognized = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    .orEmpty()
                if (recognized.isBlank()) onVoiceErrorState.value(noResultsMessage)
                else onVoiceResultState.value(recognized)
                isListening = false
            }
            override fun onPartialResults(partialResults: android.os.Bundle?) = Unit
            override fun onEvent(eventType: Int, params: android.os.Bundle?) = Unit
        })
        onDispose {
            try { speechRecognizer?.destroy() } catch (_: Exception) { /* ignore */ }
        }
    }
    // A granted permission starts listening at once, and a denied one shows the microphone error.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                startListening()
            } else {
                voiceError = micMessage
            }
        }
    )

    // All state, effects and the recognizer stay in this function. The touch layout gets only
    // values and callbacks, and the function returns here before any TV layout is built.
    if (!tv) {
        TouchSearchContent(
            query,
            phase,
            displayResults,
            session.error,
            history,
            voiceError,
            speechRecognizer != null,
            ::updateQuery,
            ::submitSearch,
            { item ->
                commitSearch(item)
                // Picking the chip that matches the current query re-runs it without debounce. A
                // different chip replaces the query through updateQuery, so that search waits the
                // 400 ms debounce.
                if (normalizedSearchQuery(item) == trimmedQuery) {
                    requestImmediately()
                } else {
                    updateQuery(item)
                }
            },
            {
                searchHistory.clear()
                history = searchHistory.list()
            },
            { requestImmediately() },
            onBack,
            {
                // The mic control toggles: it stops an active session, starts one when
                // RECORD_AUDIO is granted, and otherwise asks for the permission, which starts
                // listening if granted.
                if (isListening) {
                    try {
                        speechRecognizer?.stopListening()
                    } catch (_: Exception) { /* ignore */ }
                    isListening = false
                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startListening()
                } else {
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            { movie, index ->
                commitSearch(query)
                onFocusAnchor(GridFocusAnchor(movie.catalogItemKey(), index))
                onMovieClick(movie)
            },
            ratingLookup,
            modifier
        )
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = dimensions.spaceXxl, vertical = dimensions.spaceLg)
    ) {
        Text(
            text = stringResource(R.string.nav_search),
            style = MaterialTheme.typography.headlineMedium,
            color = colors.textPrimary,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(Modifier.height(dimensions.spaceLg))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
        ) {
            // Back button as separate focusable element
            KinSecondaryButton(onClick = onBack) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs)) {
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_back),
                        contentDescription = stringResource(R.string.back),
                        modifier = Modifier.size(dimensions.spaceLg)
                    )
                }
            }

            // Search field: read-only until OK/Enter switches it into edit mode
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // While read-only, a key-down of DirectionCenter or Enter turns on edit mode and
                // is consumed, so that first press types nothing. In edit mode every key passes
                // through to the field.
                BasicTextField(
                    value = query,
                    onValueChange = ::updateQuery,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(dimensions.buttonMinHeight)
                        .focusRequester(searchFocus)
                        .onFocusChanged { isFieldFocused = it.isFocused }
                        .onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && !isEditing &&
                                (event.key == Key.DirectionCenter || event.key == Key.Enter)
                            ) {
                                isEditing = true
                                true
                            } else {
                                false
                            }
                        }
                        .background(colors.surface, RoundedCornerShape(Kin4ikTheme.radii.lg))
                        .border(
                            if (isFieldFocused) Kin4ikTheme.focus.strokeWidth else dimensions.spaceXxs / 4,
                            if (isFieldFocused) colors.focusAccent else colors.outline,
                            RoundedCornerShape(Kin4ikTheme.radii.lg)
                        )
                        .padding(horizontal = dimensions.spaceMd, vertical = dimensions.spaceSm),
                    readOnly = !isEditing,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.textPrimary),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            submitSearch()
                        }
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.focusAccent),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The hint is drawn under the inner field and only while the query is
                            // empty.
                            if (query.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.search_hint),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = colors.textSecondary
                                )
                            }
                            innerTextField()
                        }
                    }
                )
            }

            // Shown only when a recognizer was created. The selected state mirrors isListening.
            if (speechRecognizer != null) {
                KinSecondaryButton(
                    onClick = {
                        if (isListening) {
                            try {
                                speechRecognizer.stopListening()
                            } catch (_: Exception) { /* ignore */ }
                            isListening = false
                        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            startListening()
                        } else {
                            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    selected = isListening
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_mic),
                        contentDescription = stringResource(
                            if (isListening) R.string.voice_search_prompt else R.string.voice_search
                        ),
                        modifier = Modifier.size(dimensions.spaceLg)
                    )
                }
            }
        }

        Text(
            text = stringResource(R.string.search_enter_hint),
            modifier = Modifier.padding(start = 76.dp, top = dimensions.spaceXs),
            style = MaterialTheme.typography.labelSmall,
            color = colors.textSecondary
        )
        // A voice error stays on screen until updateQuery clears it.
        if (voiceError != null) {
            Text(
                text = voiceError ?: "",
                style = MaterialTheme.typography.labelSmall,
                color = colors.error
            )
        }

        Spacer(Modifier.height(dimensions.spaceLg))

        // weight(1f) gives the phase content all the height left below the header.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when (phase) {
                SearchUiPhase.LOADING -> KinLoadingState(stringResource(R.string.search_loading))

                // Retry re-runs the same query with no debounce. The isLoading set by
                // requestImmediately makes the effect fetch again even though the query has not
                // changed.
                SearchUiPhase.ERROR -> KinErrorState(
                    message = session.error ?: errorMessage,
                    onAction = {
                        pendingResultsFocus = false
                        requestImmediately()
                    },
                    modifier = Modifier.focusRequester(retryFocus)
                )

                SearchUiPhase.EMPTY -> KinEmptyState(stringResource(R.string.no_results))

                SearchUiPhase.HISTORY -> {
                    Column(verticalArrangement = Arrangement.spacedBy(dimensions.spaceSm)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(R.string.search_history_title),
                                style = MaterialTheme.typography.titleMedium,
                                color = colors.textPrimary
                            )
                            if (history.isNotEmpty()) {
                                KinSecondaryButton(
                                    onClick = {
                                        searchHistory.clear()
                                        history = searchHistory.list()
                                        searchFocus.requestFocus()
                                    }
                                ) {
                                    Text(text = stringResource(R.string.search_history_clear))
                                }
                            }
                        }

                        if (history.isEmpty()) {
                            Text(
                                text = stringResource(R.string.search_history_empty),
                                style = MaterialTheme.typography.bodyMedium,
                                color = colors.textSecondary
                            )
                        } else {
                            TvLazyRow(
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(
                                    start = dimensions.spaceSm,
                                    top = dimensions.spaceSm,
                                    end = dimensions.spaceSm,
                                    bottom = dimensions.spaceSm
                                ),
                                horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs)
                            ) {
                                // Row items are keyed by the raw text, while requesters are keyed
                                // by its lowercase form so the returnToken effect can find the
                                // first chip.
                                items(history, key = { it }) { historyItem ->
                                    val chipFocus = chipFocusRequesters.getOrPut(historyItem.lowercase(Locale.ROOT)) {
                                        FocusRequester()
                                    }
                                    KinSecondaryButton(
                                        onClick = {
                                            commitSearch(historyItem)
                                            if (normalizedSearchQuery(historyItem) == trimmedQuery) {
                                                requestImmediately()
                                            } else {
                                                updateQuery(historyItem)
                                            }
                                        },
                                        modifier = Modifier.focusRequester(chipFocus)
                                    ) {
                                        Text(text = historyItem)
                                    }
                                }
                            }
                            Text(
                                text = stringResource(R.string.search_history_hint),
                                style = MaterialTheme.typography.labelMedium,
                                color = colors.textSecondary
                            )
                        }
                    }
                }

                SearchUiPhase.RESULTS -> {
                    // Four fixed columns. Only the bottom padding differs from
                    // CardGeometry.safeInset.
                    TvLazyVerticalGrid(
                        columns = TvGridCells.Fixed(4),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(
                            start = CardGeometry.safeInset,
                            top = CardGeometry.safeInset,
                            end = CardGeometry.safeInset,
                            bottom = dimensions.spaceXl
                        ),
                        verticalArrangement = Arrangement.spacedBy(dimensions.spaceMd),
                        horizontalArrangement = Arrangement.spacedBy(dimensions.spaceMd)
                    ) {
                        // Grid keys and requester keys both come from catalogItemKey, so the focus
                        // effects can reach a card by key after scrolling to its index.
                        itemsIndexed(displayResults, key = { _, movie -> movie.catalogItemKey() }) { index, movie ->
                            val itemKey = movie.catalogItemKey()
                            val cardFocus = cardFocusRequesters.getOrPut(itemKey) { FocusRequester() }
                            MovieCard(
                                movie = movie,
                                rating = ratingLookup(movie),
                                onClick = {
                                    commitSearch(query)
                                    onFocusAnchor(GridFocusAnchor(itemKey, index))
                                    onMovieClick(movie)
                                },
                                modifier = Modifier.focusRequester(cardFocus)
                            )
                        }
                    }
                }

                else -> Unit
            }
        }
    }
}
