/*
 * Restores a saved playback session by fetching fresh movie details, turning them and the saved
 * snapshot into a playable source, and handing a Player screen to the caller.
 * resolveRestoredPlayerSource decides whether a source exists, and RestoredPlayerHost runs it in a
 * coroutine keyed by client, movie id and a retry counter. While loading it shows an indicator. On
 * failure it shows either a mapped error with its action or a generic retry message, plus a back
 * button. A load gate discards results from superseded or disposed loads.
 */
package com.welmevex.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.ui.common.Kin4ikLoadingIndicator
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot

import java.util.concurrent.CancellationException

/**
 * Returns Unavailable when the details have no non-blank iframe URL. Otherwise it returns Ready,
 * keeping the saved translation only if it is still playable.
 */
fun resolveRestoredPlayerSource(
    details: MovieDetails,
    snapshot: SavedPlaybackSnapshot
): RestoredPlayerSource {
    val iframeUrl = details.playerIframeUrl?.takeIf { it.isNotBlank() }
        ?: return RestoredPlayerSource.Unavailable

    // Null when the snapshot has no translation id or no matching playable entry. For example,
    // saved id 7 whose entry has a blank iframe URL and idFromBalancer false yields null, so the
    // player gets no preferred translation.
    val preferredTranslation = snapshot.translationId?.let { translationId ->
        details.translations.firstOrNull {
            it.id == translationId && (it.idFromBalancer || !it.iframeUrl.isNullOrBlank())
        }
    }
    return RestoredPlayerSource.Ready(
        title = details.title,
        iframeUrl = iframeUrl,
        posterUrl = details.posterUrl,
        translations = details.translations,
        preferredTranslation = preferredTranslation
    )
}

@Composable
fun RestoredPlayerHost(
    screen: Screen.RestoringPlayer,
    client: WelmevexClient,
    onLoaded: (Screen.Player) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenAccount: () -> Unit = {}
) {
    // Remembered without keys, so one gate serves every retry and movie change until disposal
    // invalidates it.
    val loadGate = remember { RestoredPlayerLoadGate() }
    // Keyed by movie id, so the counter and error state reset when another movie is restored.
    var retryToken by remember(screen.movieId) { mutableIntStateOf(0) }
    var hasError by remember(screen.movieId) { mutableStateOf(false) }
    var errorCause by remember(screen.movieId) { mutableStateOf<Throwable?>(null) }

    DisposableEffect(loadGate) {
        onDispose { loadGate.invalidate() }
    }

    // Restarts whenever the client, movie or retryToken changes. The id from begin() must pass
    // accepts() before this run may publish anything.
    LaunchedEffect(client, screen.movieId, retryToken) {
        val requestId = loadGate.begin()
        hasError = false
        errorCause = null
        val source = try {
            resolveRestoredPlayerSource(
                details = client.getMovieDetails(screen.movieId),
                snapshot = screen.snapshot
            )
        } catch (cause: CancellationException) {
            // Rethrown so that cancelling a superseded run is not caught below and shown as a load
            // error.
            throw cause
        } catch (cause: Exception) {
            // The cause lets the UI pick a specific message. A null source with no cause means the
            // details lacked a usable iframe URL.
            errorCause = cause
            null
        }
        // A newer load or disposal supersedes this result.
        if (!loadGate.accepts(requestId)) return@LaunchedEffect
        if (source is RestoredPlayerSource.Ready) {
            // The title falls back to the restoring screen's title when the fetched one is blank,
            // and playback resumes at the snapshot position.
            onLoaded(
                Screen.Player(
                    title = source.title.ifBlank { screen.title },
                    iframeUrl = source.iframeUrl,
                    movieId = screen.movieId,
                    startPositionMs = screen.snapshot.positionMs,
                    translations = source.translations,
                    posterUrl = source.posterUrl,
                    preferredTranslation = source.preferredTranslation,
                    restoredSnapshot = screen.snapshot
                )
            )
        } else {
            hasError = true
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when {
            // hasError stays false both while loading and after the hand-off to onLoaded, so the
            // indicator covers both.
            !hasError -> Kin4ikLoadingIndicator(
                message = "Восстанавливаем просмотр…"
            )
            errorCause != null -> {
                // Smart cast does not apply to delegated state, so requireNotNull restates this
                // branch's non-null check.
                val failure = detailsFailureUi(requireNotNull(errorCause))
                Text(text = stringResource(failure.messageRes))
                // Any other failure action shows only the message and the back button.
                when (failure.action) {
                    DetailsFailureAction.OPEN_ACCOUNT -> {
                        KinPrimaryButton(
                            onClick = onOpenAccount,
                            content = { Text(stringResource(failure.actionLabelRes)) }
                        )
                    }
                    DetailsFailureAction.RETRY -> {
                        KinPrimaryButton(
                            onClick = { retryToken += 1 },
                            content = { Text(stringResource(failure.actionLabelRes)) }
                        )
                    }
                    else -> Unit
                }
                KinSecondaryButton(onClick = onBack, content = { Text("Назад") })
            }
            else -> {
                // Reached when loading finished without an exception but no Ready source was
                // produced.
                Text(text = "Не удалось получить свежий источник видео.")
                // Bumping retryToken restarts the load effect.
                KinPrimaryButton(
                    onClick = { retryToken += 1 },
                    content = { Text("Повторить") }
                )
                KinSecondaryButton(onClick = onBack, content = { Text("Назад") })
            }
        }
    }
}
