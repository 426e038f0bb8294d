/*
 * Stores per-series episode progress in SharedPreferences under keys built from episodeSeriesKey.
 * A "last:" string holds the last selected episode code, and a "done:" string set holds completed
 * episode codes. Marking an episode completed also makes it the last selected. Season or episode
 * numbers of zero or below are never written.
 */
package com.welmevex.tv.data.library

import android.content.Context

class SharedPrefsEpisodeWatchStore(context: Context) : EpisodeWatchStore {
    private val prefs = context.applicationContext.getSharedPreferences("welmevex_episodes_v1", Context.MODE_PRIVATE)

    override fun lastSelected(movieId: String): EpisodeId? = prefs
        .getString("last:${episodeSeriesKey(movieId)}", null)
        ?.let(::decodeEpisodeCode)

    override fun markSelected(movieId: String, id: EpisodeId) {
        if (id.season > 0 && id.episode > 0) {
            prefs.edit()
                .putString("last:${episodeSeriesKey(movieId)}", episodeCode(id))
                .apply()
        }
    }

    override fun completed(movieId: String): Set<EpisodeId> = prefs
        .getStringSet("done:${episodeSeriesKey(movieId)}", emptySet())
        .orEmpty()
        .mapNotNull(::decodeEpisodeCode)
        .toSet()

    override fun markCompleted(movieId: String, id: EpisodeId) {
        if (id.season <= 0 || id.episode <= 0) return
        val key = "done:${episodeSeriesKey(movieId)}"
        // A copy is taken because Android forbids modifying the set returned by getStringSet.
        // Adding a code that is already present leaves the set unchanged.
        val current = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        current.add(episodeCode(id))
        prefs.edit()
            .putStringSet(key, current)
            .putString("last:${episodeSeriesKey(movieId)}", episodeCode(id))
            .apply()
    }
}
