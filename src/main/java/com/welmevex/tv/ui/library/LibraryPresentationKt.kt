/*
 * Maps favorites and watch-history entries to LibraryCardModel lists, one card per item in input
 * order. Favorite cards carry only key and movie; history cards add progress, completion and, for
 * series ids, an episode subtitle.
 */
@file:JvmName("LibraryPresentationKt")

package com.welmevex.tv.ui.library

import com.welmevex.tv.data.library.ContinueWatchingEntry
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.library.continueWatchingProgress
import com.welmevex.tv.data.util.UrlUtils

fun favoriteLibraryCards(items: List<MediaRef>): List<LibraryCardModel> =
    items.map { ref ->
        LibraryCardModel(
            key = ref.id,
            movie = ref.toMovie(),
        )
    }

fun historyLibraryCards(items: List<ContinueWatchingEntry>): List<LibraryCardModel> =
    items.map { entry ->
        val key = entry.media.id
        val movie = entry.media.toMovie()
        val progress = continueWatchingProgress(entry.positionMs, entry.durationMs)
        // Non-series ids get a null subtitle; a position of zero or less on an unfinished entry
        // appends a note that the position was not saved.
        val subtitle = UrlUtils.parseSeriesFragment(entry.media.id)?.let { (season, episode) ->
            if (entry.positionMs <= 0L && !entry.completed) {
                "Сезон $season · серия $episode · позиция не сохранена"
            } else {
                "Сезон $season · серия $episode"
            }
        }
        LibraryCardModel(
            key = key,
            movie = movie,
            playbackProgress = progress,
            subtitle = subtitle,
            completed = entry.completed,
        )
    }
