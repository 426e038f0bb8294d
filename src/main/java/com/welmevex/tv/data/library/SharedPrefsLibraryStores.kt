/*
 * Stores a favorites list and a continue-watching list as JSON strings in SharedPreferences, each
 * capped at maxItems. Every write reads the full list through list(), edits it in memory and saves
 * the whole serialized result with apply(). Favorites are matched by UrlUtils.contentKey, or by
 * the trimmed id when that key is blank. Continue-watching entries are normalized and collapsed to
 * one per continueTitleKey, newest first.
 */
package com.welmevex.tv.data.library

import android.content.SharedPreferences
import com.welmevex.tv.data.util.UrlUtils
import org.json.JSONArray
import org.json.JSONObject

internal class SharedPrefsFavoritesStore(
    private val prefs: SharedPreferences,
    private val maxItems: Int,
) : FavoritesStore {
    override fun list(): List<MediaRef> {
        val raw = prefs.getString(KEY_FAVORITES, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return parseFavorites(raw, maxItems)
    }

    override fun isFavorite(id: String): Boolean {
        // The same key rule is applied to both sides, so ids that differ only in surrounding
        // whitespace match when contentKey is blank.
        val key = UrlUtils.contentKey(id).ifBlank { id.trim() }
        return list().any { UrlUtils.contentKey(it.id).ifBlank { it.id.trim() } == key }
    }

    override fun upsert(item: MediaRef) {
        val current = list().toMutableList()
        val key = UrlUtils.contentKey(item.id)
        current.removeAll { UrlUtils.contentKey(it.id) == key }
        current.add(0, item)
        // distinctBy keeps the first occurrence, so the item just put at index 0 wins over any
        // older duplicate, and take then drops the oldest items past maxItems.
        val next = current.distinctBy { ref -> UrlUtils.contentKey(ref.id).ifBlank { ref.id.trim() } }.take(maxItems)
        prefs.edit().putString(KEY_FAVORITES, serializeFavorites(next)).apply()
    }

    override fun remove(id: String) {
        val key = UrlUtils.contentKey(id).ifBlank { id.trim() }
        val next = list().filterNot { ref ->
            val refKey = UrlUtils.contentKey(ref.id).ifBlank { ref.id.trim() }
            refKey == key
        }
        // Writes even when nothing matched, rewriting an unchanged list.
        prefs.edit().putString(KEY_FAVORITES, serializeFavorites(next)).apply()
    }
}

internal class SharedPrefsContinueWatchingStore(
    private val prefs: SharedPreferences,
    private val maxItems: Int,
) : ContinueWatchingStore {
    override fun list(): List<ContinueWatchingEntry> {
        val raw = prefs.getString(KEY_CONTINUE, null).orEmpty()
        val parsed = if (raw.isBlank()) emptyList() else parseContinueWatching(raw, maxItems)
        val byContent = HashMap<String, ContinueWatchingEntry>()
        parsed.forEach { entry ->
            val normalized = normalizeRef(entry.media)
            val key = continueTitleKey(normalized)
            val current = byContent[key]
            val merged = ContinueWatchingEntry(
                media = normalized,
                positionMs = entry.positionMs,
                updatedAt = entry.updatedAt,
                durationMs = entry.durationMs,
                completed = entry.completed,
            )
            // When completion states match, the later updatedAt wins, e.g. 200 replaces 150.
            byContent[key] = when {
                current == null -> merged
                // Deduplicate by content, not season/episode.
                // Prefer an incomplete/resumable entry over a completed one.
                current.completed != merged.completed ->
                    if (!merged.completed) merged else current
                merged.updatedAt > current.updatedAt -> merged
                // An entry with no timestamp replaces the held one only when it is further along,
                // e.g. 90000 ms over 30000 ms.
                merged.updatedAt == 0L && merged.positionMs > current.positionMs -> merged
                else -> current
            }
        }
        // Merging runs on every read, so callers always see one entry per title, sorted newest
        // first.
        return byContent.values.sortedByDescending { it.updatedAt }.take(maxItems)
    }

    override fun get(id: String): ContinueWatchingEntry? {
        val key = UrlUtils.contentKey(id).ifBlank { id }
        // Compares exactly against the stored, normalized media id.
        return list().firstOrNull { it.media.id == key }
    }

    override fun upsert(entry: ContinueWatchingEntry) {
        val normalizedEntry = entry.copy(media = normalizeRef(entry.media))
        val stableMediaKey = continueTitleKey(normalizedEntry.media)
        val current = list().toMutableList()
        val previous = current.firstOrNull { continueTitleKey(it.media) == stableMediaKey }
        current.removeAll { continueTitleKey(it.media) == stableMediaKey }
        // A missing duration falls back to the previous entry's value, e.g. 0 becomes a stored
        // 5400000, with negatives clamped to 0.
        val durationMs = if (normalizedEntry.durationMs > 0L) {
            normalizedEntry.durationMs
        } else {
            previous?.durationMs?.coerceAtLeast(0L) ?: 0L
        }
        val persistedEntry = normalizedEntry.copy(durationMs = durationMs)
        // The sort below sets the final order, so an entry with an older updatedAt may not stay
        // first.
        current.add(0, persistedEntry)
        // Keep only the newest entry per page URL, ignoring the episode fragment.
        val next = current
            .sortedByDescending { it.updatedAt }
            .distinctBy { continueTitleKey(it.media) }
            .take(maxItems)
        prefs.edit().putString(KEY_CONTINUE, serializeContinueWatching(next)).apply()
    }

    override fun remove(id: String) {
        val key = UrlUtils.contentKey(id).ifBlank { id }
        // Returns without writing when nothing matches; otherwise every entry sharing the matched
        // title key is dropped.
        val matching = list().firstOrNull { it.media.id == key } ?: return
        val mediaKey = continueTitleKey(matching.media)
        val next = list().filterNot { continueTitleKey(it.media) == mediaKey }
        prefs.edit().putString(KEY_CONTINUE, serializeContinueWatching(next)).apply()
    }
}
