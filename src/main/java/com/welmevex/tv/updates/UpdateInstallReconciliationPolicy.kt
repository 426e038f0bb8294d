package com.welmevex.tv.updates

internal object UpdateInstallReconciliationPolicy {
    const val MISSING_SESSION_GRACE_MS = 2 * 60 * 1_000L
    const val CONFIRMATION_MISSING_SESSION_GRACE_MS = 24 * 60 * 60 * 1_000L

    /**
     * Needs a recorded time and a clock not behind it. A time of zero or below never expires here.
     * Once Android has asked for confirmation the session gets 24 hours, otherwise two minutes.
     */
    fun shouldExpireMissingSession(
        requestedAtMs: Long,
        nowMs: Long,
        confirmationRequested: Boolean,
    ): Boolean = requestedAtMs > 0 &&
        nowMs >= requestedAtMs &&
        nowMs - requestedAtMs >=
        (if (confirmationRequested) CONFIRMATION_MISSING_SESSION_GRACE_MS else MISSING_SESSION_GRACE_MS)

    /**
     * A session may only be restarted when it is known to be gone and its grace period has passed.
     */
    fun canRestartMissingSession(
        sessionExists: Boolean?,
        requestedAtMs: Long,
        nowMs: Long,
    ): Boolean = sessionExists == false && missingSessionExpired(requestedAtMs, nowMs)

    /**
     * Unlike the 24-hour check, a time of zero or below counts as expired. For example, a request
     * at 1,000 ms expires at 121,000 ms.
     */
    fun missingSessionExpired(requestedAtMs: Long, nowMs: Long): Boolean =
        requestedAtMs <= 0 ||
            (nowMs >= requestedAtMs && nowMs - requestedAtMs >= MISSING_SESSION_GRACE_MS)
}
