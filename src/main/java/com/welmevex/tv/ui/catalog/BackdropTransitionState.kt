/*
 * Tracks a two-slot backdrop swap. begin puts a URL into the hidden slot under a new generation,
 * and the load's callback then calls commit or fail. Those two calls act only when the slot, URL
 * and generation still match the pending load. A newer begin replaces pending, so callbacks from
 * older loads are ignored. retainVisible, cancelIfBlankTarget and promoteIncoming drop or force
 * the hidden slot, and changes of state call onChanged.
 */
package com.welmevex.tv.ui.catalog

/** Pure front/back slot commit rules for catalog backdrops. */
class BackdropTransitionState(private val onChanged: () -> Unit = {}) {
    // Describes one load: the hidden slot it targets, its URL and the generation stamped by begin.
    data class Pending(val slot: Int, val url: String, val gen: Int)

    private val urls = arrayOfNulls<String>(SLOT_COUNT)
    private val gens = IntArray(SLOT_COUNT)
    var front = 0
        private set
    private var pending: Pending? = null
    // Incremented by each begin, so two loads of the same URL still get distinct generations.
    private var generation = 0

    val pendingUrl: String? get() = pending?.url
    val pendingSlot: Int get() = pending?.slot ?: NO_SLOT

    fun urlAt(slot: Int): String? = urls[slot]
    fun generationAt(slot: Int): Int = gens[slot]

    fun shows(url: String): Boolean = urls[front] == url

    fun begin(url: String): Pending {
        // The hidden slot is the other of the two, so front 0 gives 1 and front 1 gives 0; any
        // earlier pending load is overwritten.
        val s = 1 - front
        val gen = ++generation
        val pending = Pending(s, url, gen)
        urls[s] = url
        gens[s] = gen
        this.pending = pending
        onChanged()
        return pending
    }

    /** Clears the non-visible slot and any pending load, leaving the visible backdrop untouched. */
    fun retainVisible() {
        val s = 1 - front
        // onChanged fires only if a URL or a pending load was actually dropped.
        val clearedTarget = urls[s] != null
        urls[s] = null
        if (pending != null || clearedTarget) {
            pending = null
            onChanged()
        }
    }

    /** Drops the incoming target when the URL is null or blank. */
    fun cancelIfBlankTarget(url: String?): Boolean {
        if (!url.isNullOrBlank()) return false
        retainVisible()
        return true
    }

    fun successMatches(slot: Int, callbackUrl: String, callbackGen: Int): Boolean {
        // Checks both pending and the slot arrays, so a callback with generation 3 after begin
        // issued 4 returns false.
        val p = pending ?: return false
        return p.slot == slot && p.url == callbackUrl && p.gen == callbackGen &&
            urls[slot] == callbackUrl && gens[slot] == callbackGen
    }

    fun commit(slot: Int, callbackUrl: String, callbackGen: Int): Boolean {
        if (!successMatches(slot, callbackUrl, callbackGen)) return false
        // A match on the visible slot only clears pending and reports that no swap happened.
        if (slot == front) {
            pending = null
            onChanged()
            return false
        }
        front = slot
        // After the swap the old front slot is emptied, so only the new front holds a URL.
        urls[1 - front] = null
        pending = null
        onChanged()
        return true
    }

    fun fail(slot: Int, callbackUrl: String, callbackGen: Int): Boolean {
        if (!successMatches(slot, callbackUrl, callbackGen)) return false
        // A failed load clears only its hidden slot; front and its URL stay as they were.
        urls[slot] = null
        pending = null
        onChanged()
        return true
    }

    /** Makes the non-visible slot the front one if it holds a URL, clearing the old front slot. */
    fun promoteIncoming(): Boolean {
        val s = 1 - front
        // Unlike commit, this needs no pending match; any pending load is dropped when the swap
        // happens.
        if (urls[s] == null) return false
        val outgoing = front
        front = s
        urls[outgoing] = null
        pending = null
        onChanged()
        return true
    }

    companion object {
        const val NO_SLOT = -1
        const val SLOT_COUNT = 2
    }
}
