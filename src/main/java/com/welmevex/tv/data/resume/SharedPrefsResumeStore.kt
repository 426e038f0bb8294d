package com.welmevex.tv.data.resume

import android.content.Context
import android.content.SharedPreferences
import com.welmevex.tv.data.util.UrlUtils

/**
 * Persists to a private SharedPreferences file named "welmevex_resume" under
 * `MODE_PRIVATE`. Values are the saved playback position in milliseconds.
 * A missing key means no saved position.
 */
class SharedPrefsResumeStore(context: Context) : ResumeStore {

    private val prefs = context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun save(movieId: String, positionMs: Long) {
        val key = UrlUtils.contentKey(movieId)
        prefs.edit().putLong(key, positionMs).apply()
        // Only the normalized key is kept, so a leftover raw-id value is removed after writing.
        if (key != movieId && prefs.contains(movieId)) {
            prefs.edit().remove(movieId).apply()
        }
    }

    override fun load(movieId: String): Long? {
        val key = UrlUtils.contentKey(movieId)
        // The 0L default is never returned here because contains() was checked first.
        if (prefs.contains(key)) return prefs.getLong(key, 0L)
        // Null when the raw id is the same key or has no stored value; otherwise the raw value is
        // moved below.
        if (key == movieId || !prefs.contains(movieId)) return null
        // Migrate a value stored under the raw id to the normalized key.
        return prefs.getLong(movieId, 0L).also { legacy ->
            prefs.edit().putLong(key, legacy).remove(movieId).apply()
        }
    }

    override fun clear(movieId: String) {
        val key = UrlUtils.contentKey(movieId)
        prefs.edit().remove(key).apply()
        // Both the normalized and the raw-id entries are removed so load() cannot find a value
        // again.
        if (key != movieId && prefs.contains(movieId)) {
            prefs.edit().remove(movieId).apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "welmevex_resume"
    }
}
