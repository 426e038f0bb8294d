package com.welmevex.tv.data.library

import android.content.Context

import com.welmevex.tv.data.util.UrlUtils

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
        // A zero position without completion leaves nothing to resume, so the entry is dropped
        // instead of stored.
        if (positionMs <= 0L && !completed) {
            remove(normalized.id)
            return
        }
        val titleKey = normalized.continueTitleKey()
        // Drop every older entry with the same title key or id, so a title keeps a single slot
        // whichever episode was last played.
        val entries = list()
            .filterNot { it.media.continueTitleKey() == titleKey || it.media.id == normalized.id }
        // Newest first; only the maxItems most recent entries survive the write.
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
        if (UrlUtils.parseSeriesFragment(ref.id) == null) return
        val normalized = ref.normalizeRef()
        val existing = list()
        val titleKey = normalized.continueTitleKey()
        // A placeholder is added only when the title has no entry yet, so saved progress is never
        // overwritten.
        if (existing.any { it.media.continueTitleKey() == titleKey }) return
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
        // Entries match either by exact id or by the part before '#'.
        val titleKey = contentKey.substringBefore('#')
        write(list().filterNot { it.media.id == contentKey || it.media.continueTitleKey() == titleKey })
    }

    override fun clear() {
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
