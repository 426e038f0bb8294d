package com.welmevex.tv.data.stream

/**
 * Circuit breaker for CDN reject / penalty incidents.
 *
 * Each incident starts or extends an exponential cooldown. Incidents within
 * the burst window count as a single failure. Healthy playback resets it.
 */
class CdnCircuitBreaker(
    private val baseCooldownMs: Long = BASE_COOLDOWN_MS,
    private val maxCooldownMs: Long = MAX_COOLDOWN_MS,
    private val penaltyCooldownMs: Long = PENALTY_COOLDOWN_MS,
    private val burstWindowMs: Long = BURST_WINDOW_MS,
) {
    private val lock = Any()
    private var failures = 0
    private var cooldownUntilMs = 0L
    /**
     * Long.MIN_VALUE means no incident since the last reset, and it is checked before subtracting
     * to avoid overflow.
     */
    private var lastIncidentAtMs: Long = Long.MIN_VALUE

    /** Record a reject; extends cooldown using backoff. */
    fun noteReject(now: Long) {
        enterCooldown(now) { backoffFor(failures) }
    }

    /** Record a penalty; cooldown is at least [penaltyCooldownMs]. */
    fun notePenalty(now: Long) {
        // The cooldown is max(90s, backoff), e.g. 5 failures give 160s.
        enterCooldown(now) { failureCount -> penaltyCooldownMs.coerceAtLeast(backoffFor(failureCount)) }
    }

    private fun enterCooldown(nowMs: Long, cooldownFor: (Int) -> Long) {
        synchronized(lock) {
            // Failures rise only on the first incident or one at least burstWindowMs after the
            // previous. Because every incident moves lastIncidentAtMs, incidents less than 30s
            // apart keep the count unchanged.
            val isBurst = lastIncidentAtMs == Long.MIN_VALUE || nowMs - lastIncidentAtMs >= burstWindowMs
            if (isBurst) failures++
            lastIncidentAtMs = nowMs
            val nextEnd = nowMs + cooldownFor(failures)
            // A cooldown is only ever extended, so a later reject cannot shorten a running
            // penalty.
            if (nextEnd > cooldownUntilMs) cooldownUntilMs = nextEnd
        }
    }

    /** Resets failures and cooldown. */
    fun notePlaybackHealthy() {
        synchronized(lock) {
            failures = 0
            cooldownUntilMs = 0L
            lastIncidentAtMs = Long.MIN_VALUE
        }
    }

    fun isCooling(now: Long): Boolean = synchronized(lock) { now < cooldownUntilMs }

    fun remainingMs(now: Long): Long = synchronized(lock) {
        (cooldownUntilMs - now).coerceAtLeast(0L)
    }

    fun failureCount(): Int = synchronized(lock) { failures }

    private fun backoffFor(failureCount: Int): Long {
        if (failureCount <= 0) return 0L
        // Backoff runs 10s, 20s, 40s, 80s, 160s, then 640s capped to 300s. Capping the shift keeps
        // shl from overflowing at high counts.
        val shift = (failureCount - 1).coerceAtMost(6)
        return (baseCooldownMs shl shift).coerceAtMost(maxCooldownMs)
    }

    companion object {
        /** 10s — initial cooldown. */
        const val BASE_COOLDOWN_MS = 10_000L
        /** 5 min — upper bound for the backoff. */
        const val MAX_COOLDOWN_MS = 300_000L
        /** 90s — minimum cooldown after a penalty. */
        const val PENALTY_COOLDOWN_MS = 90_000L
        /** Incidents within this window count as a single failure. */
        const val BURST_WINDOW_MS = 30_000L
    }
}
