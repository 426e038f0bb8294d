/*
 * Keeps three kinds of rating-cache records in a single SharedPreferences string, one line per
 * record, with fields split by the pipe character. Each getter reads the whole string and returns
 * the first line that starts with the record's key and kind tag. Each setter drops the old line
 * for that key and kind, then appends the new line and saves the whole string again. A key can
 * have one line of each kind, because the tag sets them apart.
 */
package com.welmevex.tv.data.rating

import android.content.Context
import android.content.SharedPreferences

/**
 * Хранение в SharedPreferences как одна строка, по линии на запись,
 * поля разделены символом `|`: ключ, вид записи (kp, id, site), затем значения.
 */
class SharedPrefsRatingCache(context: Context) : RatingCache {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The trailing separator in the prefix stops id 12 from matching a line for 123. A line needs
     * five fields. An unparseable kp value makes the line count as no match, while a bad imdb or
     * ts value becomes 0.0 or 0.
     */
    override fun kpRating(kpId: Int): CachedRating? {
        val raw = prefs.getString(KEY_DATA, null).orEmpty()
        return raw.lineSequence()
            .filter { it.startsWith("$kpId|$KP|") }
            .mapNotNull { line ->
                val parts = line.split('|')
                if (parts.size < 5) null else CachedRating(
                    kp = parts[2].toDoubleOrNull() ?: return@mapNotNull null,
                    imdb = parts[3].toDoubleOrNull() ?: 0.0,
                    ts = parts[4].toLongOrNull() ?: 0L,
                )
            }
            .firstOrNull()
    }

    override fun putKpRating(kpId: Int, rating: CachedRating) {
        val raw = prefs.getString(KEY_DATA, null).orEmpty()
        // Blank lines are dropped here, including the one empty line that an empty or missing
        // store yields.
        val kept = raw.lineSequence()
            .filter { it.isNotBlank() && !it.startsWith("$kpId|$KP|") }
            .toList()
        // For example, kpId 7 with kp 7.5, imdb 8.1 and ts 100 is stored as "7|kp|7.5|8.1|100".
        val line = "$kpId|$KP|${rating.kp}|${rating.imdb}|${rating.ts}"
        val up = (kept + line).joinToString("\n")
        // apply() saves to disk in the background, and later reads through the same preferences
        // see the new value at once.
        prefs.edit().putString(KEY_DATA, up).apply()
    }

    override fun kpIdForMovie(movieKey: String): Int? {
        val raw = prefs.getString(KEY_DATA, null).orEmpty()
        return raw.lineSequence()
            .filter { it.startsWith("$movieKey|$ID|") }
            .mapNotNull { line ->
                val parts = line.split('|')
                // A line with no third field, or one that is not an integer, counts as no match.
                parts.getOrNull(2)?.toIntOrNull()
            }
            .firstOrNull()
    }

    override fun putMovieKpId(movieKey: String, kpId: Int) {
        val raw = prefs.getString(KEY_DATA, null).orEmpty()
        val kept = raw.lineSequence()
            .filter { it.isNotBlank() && !it.startsWith("$movieKey|$ID|") }
            .toList()
        val line = "$movieKey|$ID|$kpId"
        // The line has three fields, so kpIdForMovie reads the id from the third one.
        prefs.edit().putString(KEY_DATA, (kept + line).joinToString("\n")).apply()
    }

    override fun siteRating(movieKey: String): CachedSiteRating? {
        val raw = prefs.getString(KEY_DATA, null).orEmpty()
        return raw.lineSequence()
            .filter { it.startsWith("$movieKey|$SITE|") }
            .mapNotNull { line ->
                val parts = line.split('|')
                // Four fields are needed. A bad rating makes the line count as no match, and a bad
                // ts becomes 0.
                if (parts.size < 4) null else CachedSiteRating(
                    rating = parts[2].toDoubleOrNull() ?: return@mapNotNull null,
                    ts = parts[3].toLongOrNull() ?: 0L,
                )
            }
            .firstOrNull()
    }

    override fun putSiteRating(movieKey: String, rating: CachedSiteRating) {
        val raw = prefs.getString(KEY_DATA, null).orEmpty()
        val kept = raw.lineSequence()
            .filter { it.isNotBlank() && !it.startsWith("$movieKey|$SITE|") }
            .toList()
        val line = "$movieKey|$SITE|${rating.rating}|${rating.ts}"
        prefs.edit().putString(KEY_DATA, (kept + line).joinToString("\n")).apply()
    }

    companion object {
        private const val PREFS_NAME = "welmevex_rating_cache"
        private const val KEY_DATA = "entries"
        /**
         * These tags fill the second field of each line.
         */
        private const val KP = "kp"
        private const val ID = "id"
        private const val SITE = "site"
    }
}
