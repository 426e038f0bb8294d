/*
 * Encodes episode ids as "season:episode" strings, decodes them back, and derives a series key
 * from a movie id.
 */
@file:JvmName("EpisodeWatchStoreKt")

package com.welmevex.tv.data.library

import com.welmevex.tv.data.util.UrlUtils

fun episodeCode(id: EpisodeId): String = "${id.season}:${id.episode}"

fun decodeEpisodeCode(raw: String): EpisodeId? {
    val parts = raw.split(":")
    if (parts.size != 2) return null
    val season = parts[0].toIntOrNull() ?: return null
    val episode = parts[1].toIntOrNull() ?: return null
    // Decoding rejects non-positive numbers and non-integers, so "0:3" and "1:x" both give null.
    if (season <= 0 || episode <= 0) return null
    return EpisodeId(season, episode)
}

/**
 * Ключ сериала для хранения серий: [UrlUtils.contentKey] без части после '#'.
 */
fun episodeSeriesKey(movieId: String): String =
    UrlUtils.contentKey(movieId).substringBefore('#')
