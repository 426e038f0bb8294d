/*
 * Keeps a bounded list of continue-watching entries in memory, each stamped with the injected
 * clock, with no locking. Writes first normalize the ref with UrlUtils.contentKey. titleKey then
 * groups entries by page URL, or by id when the page URL is blank, with any '#' fragment cut off,
 * so one title holds at most one entry. Both writers trim back to maxItems by dropping the oldest
 * updatedAt, and list returns the entries newest first, one per title key.
 */
package com.welmevex.tv.data.library

import com.welmevex.tv.data.util.UrlUtils

class InMemoryContinueWatchingStore(
    private val maxItems: Int = 20,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ContinueWatchingStore {
    private val items = mutableListOf<ContinueWatchingEntry>()

    private fun titleKey(ref: MediaRef): String {
        // Example: blank pageUrl and id "/show#e2" give the key "/show".
        val baseId = ref.pageUrl.takeIf { it.isNotBlank() } ?: ref.id
        return baseId.substringBefore('#')
    }

    private fun normalize(ref: MediaRef): MediaRef =
        ref.copy(
            id = UrlUtils.contentKey(ref.id),
            pageUrl = UrlUtils.contentKey(ref.pageUrl),
        )

    override fun list(): List<ContinueWatchingEntry> =
        items.sortedByDescending { it.updatedAt }
            .distinctBy { titleKey(it.media) }

    override fun upsert(ref: MediaRef, positionMs: Long, durationMs: Long, completed: Boolean) {
        val normalizedRef = normalize(ref)
        // An unfinished item at position zero or below counts as unwatched, so its title is
        // dropped rather than stored.
        if (positionMs <= 0L && !completed) {
            remove(normalizedRef.id)
            return
        }
        // Replace any entry with the same title key or id by the new one
        val key = titleKey(normalizedRef)
        // Matching on the title key as well as the id lets a new episode replace the earlier
        // episode's entry for the same series.
        items.removeAll { titleKey(it.media) == key || it.media.id == normalizedRef.id }
        items += ContinueWatchingEntry(normalizedRef, positionMs, clock(), durationMs.coerceAtLeast(0L), completed)
        if (items.size > maxItems) {
            val removeIds = items.sortedByDescending { it.updatedAt }
                .drop(maxItems)
                .map { it.media.id }
            items.removeAll { it.media.id in removeIds }
        }
    }

    override fun restoreSeriesSelection(ref: MediaRef) {
        if (UrlUtils.parseSeriesFragment(ref.id) == null) return
        val normalizedRef = normalize(ref)
        val key = titleKey(normalizedRef)
        // A zero-position entry is only seeded when the title has none, so real progress is never
        // overwritten.
        if (items.any { titleKey(it.media) == key }) return
        items += ContinueWatchingEntry(normalizedRef, 0L, clock(), 0L, false)
        if (items.size > maxItems) {
            val keep = items.sortedByDescending { it.updatedAt }
                .take(maxItems)
                .toSet()
            items.retainAll(keep)
        }
    }

    override fun remove(id: String) {
        val contentKey = UrlUtils.contentKey(id)
        val key = contentKey.substringBefore('#')
        items.removeAll {
            it.media.id == contentKey || titleKey(it.media) == key
        }
    }

    override fun clear() {
        items.clear()
    }
}
