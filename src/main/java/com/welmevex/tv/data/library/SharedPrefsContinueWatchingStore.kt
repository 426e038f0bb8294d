/*
 * Keeps a continue-watching list as a JSON array in SharedPreferences, holding at most one entry
 * per title key, newest first and capped at maxItems. Each mutation reads the full list through
 * parseContinueWatching, edits it in memory and writes the whole array back with apply. Ids and
 * page URLs are passed through UrlUtils.contentKey on both write and read. A title key is the page
 * URL, or the id if that is blank, cut at the first '#'. This lets an entry for a new episode of a
 * series replace the older one.
 */
package com.welmevex.tv.data.library

import android.content.Context

import com.welmevex.tv.data.util.UrlUtils
import org.json.JSONArray
import org.json.JSONObject

class SharedPrefsContinueWatchingStore(
    context: Context,
    private val maxItems: Int = 20
) : ContinueWatchingStore {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun list(): List<ContinueWatchingEntry> = parseContinueWatching(
        prefs.getString(KEY_ITEMS, "[]") ?: "[]",
        maxItems
    )

    override fun upsert(ref: MediaRef, positionMs: Long, durationMs: Long, completed: Boolean) {
        val normalized = ref.normalizeRef()
        // A zero or negative position that is not completed counts as nothing watched, so the
        // title is removed instead of stored.
        if (positionMs <= 0L && !completed) {
            remove(normalized.id)
            return
        }
        val titleKey = normalized.continueTitleKey()
        val entries = list()
            .filterNot { it.media.continueTitleKey() == titleKey || it.media.id == normalized.id }
        write(
            (listOf(
                ContinueWatchingEntry(
                    media = normalized,
                    positionMs = positionMs,
                    updatedAt = System.currentTimeMillis(),
                    durationMs = durationMs.coerceAtLeast(0L),
                    completed = completed
                )
            ) + entries)
                .sortedByDescending { it.updatedAt }
                .take(maxItems)
        )
    }

    override fun restoreSeriesSelection(ref: MediaRef) {
        // Only ids that parse as a series fragment are restored, and an entry already stored for
        // the title is left alone.
        if (UrlUtils.parseSeriesFragment(ref.id) == null) return
        val normalized = ref.normalizeRef()
        val existing = list()
        val titleKey = normalized.continueTitleKey()
        if (existing.any { it.media.continueTitleKey() == titleKey }) return
        // The placeholder has position 0, and it survives the next parse only because its id has a
        // series fragment.
        write(
            (listOf(
                ContinueWatchingEntry(
                    media = normalized,
                    positionMs = 0L,
                    updatedAt = System.currentTimeMillis(),
                    durationMs = 0L,
                    completed = false
                )
            ) + existing)
                .sortedByDescending { it.updatedAt }
                .take(maxItems)
        )
    }

    override fun remove(id: String) {
        val contentKey = UrlUtils.contentKey(id)
        // The title key here comes from the normalized id, not the page URL. For example, an id of
        // "x#y" removes every entry whose title key is "x".
        val titleKey = contentKey.substringBefore('#')
        write(list().filterNot { it.media.id == contentKey || it.media.continueTitleKey() == titleKey })
    }

    override fun clear() {
        // The commit is asynchronous because apply is used, but SharedPreferences returns the new
        // value to later reads in this process.
        prefs.edit().remove(KEY_ITEMS).apply()
    }

    private fun write(items: List<ContinueWatchingEntry>) {
        prefs.edit().putString(KEY_ITEMS, items.serializeContinueWatching()).apply()
    }

    companion object {
        private const val PREFS_NAME = "welmevex_continue"
        private const val KEY_ITEMS = "items"
    }
}

/**
 * Both fields are normalized, so ids and title keys compare the same way as entries read back by
 * parseContinueWatching.
 */
private fun MediaRef.normalizeRef(): MediaRef =
    copy(
        id = UrlUtils.contentKey(id),
        pageUrl = UrlUtils.contentKey(pageUrl),
    )

/**
 * For example, a page URL of "a#b" gives "a". With a blank page URL and id "c#d", the result is
 * "c".
 */
internal fun MediaRef.continueTitleKey(): String =
    (pageUrl.ifBlank { id }).substringBefore('#')

internal fun parseContinueWatching(json: String, maxItems: Int): List<ContinueWatchingEntry> {
    // A malformed stored string makes JSONArray throw, and the exception is not caught here.
    val array = JSONArray(json)
    val out = mutableListOf<ContinueWatchingEntry>()
    for (i in 0 until array.length()) {
        val o = array.optJSONObject(i) ?: continue
        val position = o.optLong("positionMs", 0L)
        val completed = o.optBoolean("completed", false)
        val id = o.optString("id")
        val hasSeries = UrlUtils.parseSeriesFragment(id) != null
        // Unstarted, uncompleted entries are skipped unless their id carries a series fragment,
        // which keeps the placeholders from restoreSeriesSelection.
        if (position <= 0L && !completed && !hasSeries) continue
        val pageUrl = o.optString("pageUrl").ifBlank { id }
        out.add(
            ContinueWatchingEntry(
                media = MediaRef(
                    id = UrlUtils.contentKey(id),
                    title = o.optString("title"),
                    posterUrl = o.optString("posterUrl"),
                    pageUrl = UrlUtils.contentKey(pageUrl),
                ),
                positionMs = position,
                updatedAt = o.optLong("updatedAt", 0L),
                durationMs = o.optLong("durationMs", 0L).coerceAtLeast(0L),
                completed = completed,
            ),
        )
    }
    // Sorting before distinctBy keeps the most recent entry for each title key, and only then is
    // the list cut to maxItems.
    return out
        .sortedByDescending { it.updatedAt }
        .distinctBy { it.media.continueTitleKey() }
        .take(maxItems)
}

internal fun List<ContinueWatchingEntry>.serializeContinueWatching(): String {
    val array = JSONArray()
    forEach { entry ->
        array.put(
            JSONObject()
                .put("id", entry.media.id)
                .put("title", entry.media.title)
                .put("posterUrl", entry.media.posterUrl)
                .put("pageUrl", entry.media.pageUrl)
                .put("positionMs", entry.positionMs)
                .put("updatedAt", entry.updatedAt)
                .put("durationMs", entry.durationMs)
                .put("completed", entry.completed),
        )
    }
    return array.toString()
}
