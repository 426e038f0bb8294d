/*
 * Converts the navigation back stack to and from a list of strings so Compose state saving can
 * keep it. Each Screen becomes a SavedRoute: Player screens carry a playback snapshot, and Details
 * screens take their season and episode from the player stacked directly above them when it shows
 * the same title. encodeSavedAppState and decodeSavedAppState handle the string form. On restore,
 * saved player routes come back as RestoringPlayer screens, a null decode gives a lone Catalog,
 * and an empty stack is filled by navigationStackAfterBoot. The snapshotFor callback supplies live
 * playback state for Player screens at save time.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.saveable.Saver
import com.welmevex.tv.ui.player.episodeFromPageId
import com.welmevex.tv.ui.player.stablePlaybackMovieId
import com.welmevex.tv.ui.state.SavedAppState
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot
import com.welmevex.tv.ui.state.SavedRoute
import com.welmevex.tv.ui.state.decodeSavedAppState
import com.welmevex.tv.ui.state.encodeSavedAppState

/**
 * A non-empty stack is returned as is; an empty one becomes a single startScreenFor() entry, so
 * the app never boots with nothing to show.
 */
internal fun navigationStackAfterBoot(stack: List<Screen>): List<Screen> {
    return stack.ifEmpty { listOf(startScreenFor()) }
}

internal fun encodeNavigationState(
    stack: List<Screen>,
    snapshotFor: (Screen.Player) -> SavedPlaybackSnapshot?,
    consumedRequestId: Long
): List<String> {
    // Each route gets its index and the whole stack so that a Details entry can inspect the screen
    // right after it.
    val savedRoutes = stack.mapIndexed { index, screen -> screen.toSavedRoute(index, stack, snapshotFor) }
    return encodeSavedAppState(
        SavedAppState(
        stack = savedRoutes,
        consumedPlaybackRequestId = consumedRequestId
        )
    )
}

/**
 * When decodeSavedAppState returns null, the result is a Catalog-only stack with request id 0
 * rather than an error.
 */
internal fun restoreNavigationState(payload: List<String>): RestoredNavigation {
    val savedState = decodeSavedAppState(payload)
        ?: return RestoredNavigation(
            stack = listOf(Screen.Catalog),
            consumedPlaybackRequestId = 0L
        )
    val runtimeStack = savedState.stack.map { it.toRuntimeScreen() }
    return RestoredNavigation(
        stack = navigationStackAfterBoot(runtimeStack),
        consumedPlaybackRequestId = savedState.consumedPlaybackRequestId
    )
}

/**
 * The save side never throws: any exception from snapshotFor or from encoding is caught by
 * runCatching and replaced by a Catalog-only payload. Restore relies on restoreNavigationState, so
 * it also falls back to Catalog.
 */
internal fun navigationStateSaver(
    snapshotFor: (Screen.Player) -> SavedPlaybackSnapshot?
): Saver<NavigationRuntimeState, List<String>> {
    return Saver(
        save = { navigationState ->
            runCatching {
                navigationState.stack.lastOrNull().playbackSnapshotOrNull(snapshotFor)
                encodeNavigationState(
                    stack = navigationState.stack,
                    snapshotFor = snapshotFor,
                    consumedRequestId = navigationState.consumedPlaybackRequestId
                )
            }.getOrElse {
                // Fall back to a plain catalog stack if the state cannot be encoded.
                encodeSavedAppState(
                    SavedAppState(stack = listOf(SavedRoute.Catalog))
                )
            }
        },
        restore = { payload ->
            val restoredNavigation = restoreNavigationState(payload)
            val restoredStack = restoredNavigation.stack
            val lastEntry = restoredStack.lastOrNull()
            NavigationRuntimeState(
                stack = restoredStack,
                consumedPlaybackRequestId = restoredNavigation.consumedPlaybackRequestId
            )
        }
    )
}

/**
 * Gives each screen kind a fixed name, with null standing for an empty stack.
 */
private fun Screen?.diagnosticRouteName(): String {
    return when (this) {
        Screen.Catalog -> "Catalog"
        Screen.Search -> "Search"
        Screen.Favorites -> "Favorites"
        Screen.History -> "History"
        is Screen.Details -> "Details"
        is Screen.Player -> "Player"
        is Screen.RestoringPlayer -> "RestoringPlayer"
        Screen.Settings -> "Settings"
        Screen.Paywall -> "Paywall"
        null -> "Empty"
    }
}

/**
 * A missing season or episode prints as 0 and a null quality prints as "Auto", so season 2 episode
 * 5 reads "episode=2x5" and an unknown episode reads "episode=0x0".
 */
private fun SavedPlaybackSnapshot?.diagnosticSummary(): String {
    if (this == null) {
        return "snapshot=none"
    }
    return buildString {
        append("positionMs=").append(positionMs)
        append(" playWhenReady=").append(playWhenReady)
        append(" episode=").append(season ?: 0).append('x').append(episode ?: 0)
        append(" quality=").append(qualityHeight ?: "Auto")
        append(" translation=").append(translationId.diagnosticLabel())
        append(" audio=").append(audioLabel.diagnosticLabel())
    }
}

// Labels that look like URLs are hidden; control characters are stripped and the length is capped.
private fun String?.diagnosticLabel(): String {
    return this
        ?.takeUnless { "://" in it }
        ?.filterNot { it.isISOControl() }
        ?.take(40)
        ?: "-"
}

private fun Screen.toSavedRoute(
    index: Int,
    stack: List<Screen>,
    snapshotFor: (Screen.Player) -> SavedPlaybackSnapshot?
): SavedRoute {
    return when (this) {
        Screen.Catalog -> SavedRoute.Catalog
        Screen.Search -> SavedRoute.Search
        Screen.Favorites -> SavedRoute.Favorites
        Screen.History -> SavedRoute.History
        is Screen.Details -> {
            // The snapshot is used only when its movieId equals this page's stable id, so a player
            // for another title does not overwrite this page's episode.
            val pageEpisode = episodeFromPageId(pageUrl)
            val nextSnapshot = stack.getOrNull(index + 1)
                .playbackSnapshotOrNull(snapshotFor)
                ?.takeIf { snapshot -> snapshot.movieId == stablePlaybackMovieId(pageUrl) }
            // The pair is formed only when both season and episode are non-null; a snapshot with
            // only a season contributes nothing.
            val snapshotEpisode = nextSnapshot?.season?.let { season ->
                nextSnapshot.episode?.let { episode -> season to episode }
            }
            // Only the stable id is stored. On restore, toRuntimeScreen appends
            // "#s<season>e<episode>", so season 3 episode 7 becomes "<id>#s3e7".
            SavedRoute.Details(
                pageUrl = stablePlaybackMovieId(pageUrl),
                title = title,
                startPlaybackOnEntry = startPlaybackOnEntry,
                playbackRequestId = playbackRequestId,
                season = snapshotEpisode?.first ?: episodeSeasonHint ?: pageEpisode?.season,
                episode = snapshotEpisode?.second ?: episodeNumberHint ?: pageEpisode?.episode
            )
        }
        Screen.Settings -> SavedRoute.Settings
        Screen.Paywall -> SavedRoute.Paywall
        is Screen.Player -> {
            // Snapshot priority is the live snapshot, then restoredSnapshot, each kept only when
            // its movieId matches. Otherwise a fresh one is built with a start position clamped to
            // at least 0, playWhenReady true, the episode parsed from movieId, and the preferred
            // translation id.
            val playerMovieId = stablePlaybackMovieId(movieId)
            val snapshot = snapshotFor(this)
                ?.takeIf { it.movieId == playerMovieId }
                ?: restoredSnapshot?.takeIf { it.movieId == playerMovieId }
                ?: SavedPlaybackSnapshot(
                    movieId = playerMovieId,
                    positionMs = startPositionMs.coerceAtLeast(0L),
                    playWhenReady = true,
                    season = episodeFromPageId(movieId)?.season,
                    episode = episodeFromPageId(movieId)?.episode,
                    translationId = preferredTranslation?.id
                )
            SavedRoute.Player(
                title = title,
                movieId = playerMovieId,
                snapshot = snapshot
            )
        }
        is Screen.RestoringPlayer -> {
            // A player that is still restoring is saved unchanged, so its snapshot survives a
            // second save and restore cycle.
            SavedRoute.Player(
                title = title,
                movieId = movieId,
                snapshot = snapshot
            )
        }
    }
}

/**
 * For a Player, the live snapshot wins over restoredSnapshot. No movieId check happens here, so
 * callers must filter mismatches themselves.
 */
private fun Screen?.playbackSnapshotOrNull(
    snapshotFor: (Screen.Player) -> SavedPlaybackSnapshot?
): SavedPlaybackSnapshot? {
    return when (this) {
        is Screen.Player -> snapshotFor(this) ?: restoredSnapshot
        is Screen.RestoringPlayer -> snapshot
        else -> null
    }
}

/**
 * Saved Player routes come back as RestoringPlayer, never as Player, because playback has to be
 * set up again from the stored snapshot.
 */
private fun SavedRoute.toRuntimeScreen(): Screen {
    return when (this) {
        SavedRoute.Catalog -> Screen.Catalog
        SavedRoute.Search -> Screen.Search
        SavedRoute.Favorites -> Screen.Favorites
        SavedRoute.History -> Screen.History
        SavedRoute.Settings -> Screen.Settings
        SavedRoute.Paywall -> Screen.Paywall
        is SavedRoute.Details -> Screen.Details(
            pageUrl = pageUrl + season?.let { "#s${it}e$episode" }.orEmpty(),
            title = title,
            startPlaybackOnEntry = startPlaybackOnEntry,
            playbackRequestId = playbackRequestId,
            episodeSeasonHint = season,
            episodeNumberHint = episode
        )

        is SavedRoute.Player -> Screen.RestoringPlayer(
            title = title,
            movieId = movieId,
            snapshot = snapshot
        )
    }
}
