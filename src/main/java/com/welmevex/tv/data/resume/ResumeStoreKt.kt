/*
 * Builds per-episode resume keys and saves episode positions through any ResumeStore.
 */
@file:JvmName("ResumeStoreKt")

package com.welmevex.tv.data.resume

import com.welmevex.tv.data.util.UrlUtils

fun episodeResumeKey(movieId: String, season: Int, episode: Int): String {
    // Text from the first '#' on is dropped, so season 2 episode 5 gives base#s2e5 rather than
    // stacking suffixes.
    val baseKey = UrlUtils.contentKey(movieId).substringBefore('#')
    return if (season > 0 && episode > 0) "$baseKey#s${season}e$episode" else baseKey
}

fun saveEpisodeResumePosition(
    store: ResumeStore,
    movieId: String,
    season: Int,
    episode: Int,
    positionMs: Long,
) {
    // Non-positive positions, seasons or episodes are not saved.
    if (positionMs > 0L && season > 0 && episode > 0) {
        store.save(episodeResumeKey(movieId, season, episode), positionMs)
    }
}
