/*
 * Persists at most one pending install request in SharedPreferences, identified by a non-negative
 * session id and a nonce, along with a status message and a success flag. claim stores a request
 * only when none is pending, and the mutating calls act only when both session and nonce match.
 * complete removes the request but keeps its result until clearCompletedResult. All access holds
 * one lock shared by every instance, and each write uses commit so its Boolean reports whether the
 * write was stored.
 */
package com.welmevex.tv.updates

import android.content.SharedPreferences

class UpdateInstallPendingStore(
    private val prefs: SharedPreferences,
) {
    companion object {
        private val lock = Any()
        private const val WAITING = "Ожидается подтверждение установки в Android."
    }

    fun claim(
        session: Int,
        nonce: String,
        pkg: String,
        version: Long,
        signer: String,
    ): Boolean = synchronized(lock) {
        // A stored session of 0 or above means a request is already pending, so a second claim
        // fails rather than overwriting it; a negative session or blank nonce is refused too, and
        // a successful claim resets any earlier result to the waiting message.
        if (session < 0 || nonce.isBlank() || prefs.getInt("session", -1) >= 0) return@synchronized false
        prefs.edit()
            .putInt("session", session)
            .putString("nonce", nonce)
            .putString("package", pkg)
            .putLong("version", version)
            .putString("signer", signer)
            .putLong("requestedAtMs", System.currentTimeMillis())
            .putBoolean("confirmationRequested", false)
            .putBoolean("success", false)
            .putString("message", WAITING)
            .commit()
    }

    fun pending(): Pending? = synchronized(lock) { readPending() }
    fun pendingRequest(): Pair<Int, String>? = pending()?.request
    fun hasPending(): Boolean = synchronized(lock) { prefs.getInt("session", -1) >= 0 }
    fun matches(session: Int, nonce: String): Boolean = synchronized(lock) { matchesLocked(session, nonce) }

    fun requestConfirmation(session: Int, nonce: String): Boolean = synchronized(lock) {
        matchesLocked(session, nonce) && prefs.edit()
            .putBoolean("confirmationRequested", true)
            .commit()
    }

    fun setMessage(session: Int, nonce: String, message: String): Boolean = synchronized(lock) {
        matchesLocked(session, nonce) && prefs.edit().putString("message", message).commit()
    }

    fun complete(session: Int, nonce: String, success: Boolean, message: String): Boolean = synchronized(lock) {
        // Clears the request fields but writes the final success flag and message, so the result
        // outlives the pending request.
        matchesLocked(session, nonce) && prefs.edit()
            .apply { removePending() }
            .putBoolean("success", success)
            .putString("message", message)
            .commit()
    }

    /**
     * Unlike complete, this also drops the result, leaving nothing of the request behind.
     */
    fun clear(session: Int, nonce: String): Boolean = synchronized(lock) {
        matchesLocked(session, nonce) && prefs.edit()
            .apply { removePending() }
            .remove("message")
            .remove("success")
            .commit()
    }

    fun message(): String? = synchronized(lock) { prefs.getString("message", null) }
    fun lastResultSuccessful(): Boolean = synchronized(lock) { prefs.getBoolean("success", false) }

    fun clearCompletedResult(): Boolean = synchronized(lock) {
        // Refuses while a request is still pending, so its current message is not lost.
        if (prefs.getInt("session", -1) >= 0) return@synchronized false
        prefs.edit().remove("success").remove("message").commit()
    }

    private fun matchesLocked(session: Int, nonce: String): Boolean =
        session >= 0 &&
            prefs.getInt("session", -1) == session &&
            prefs.getString("nonce", null) == nonce

    /**
     * Returns null when the session, nonce, package or signer is absent or the session is
     * negative; a missing version reads as -1 and a missing requestedAtMs as 0.
     */
    private fun readPending(): Pending? {
        val session = prefs.getInt("session", -1)
        val nonce = prefs.getString("nonce", null) ?: return null
        val packageName = prefs.getString("package", null) ?: return null
        val signer = prefs.getString("signer", null) ?: return null
        if (session < 0) return null
        return Pending(
            session = session,
            nonce = nonce,
            packageName = packageName,
            version = prefs.getLong("version", -1),
            signer = signer,
            requestedAtMs = prefs.getLong("requestedAtMs", 0),
            confirmationRequested = prefs.getBoolean("confirmationRequested", false),
        )
    }

    /**
     * Removes every request key except message and success, which each caller handles itself.
     */
    private fun SharedPreferences.Editor.removePending(): SharedPreferences.Editor = this
        .remove("session")
        .remove("nonce")
        .remove("package")
        .remove("version")
        .remove("signer")
        .remove("requestedAtMs")
        .remove("confirmationRequested")

    data class Pending(
        val session: Int,
        val nonce: String,
        val packageName: String,
        val version: Long,
        val signer: String,
        val requestedAtMs: Long,
        val confirmationRequested: Boolean,
    ) {
        val request: Pair<Int, String> get() = session to nonce
    }
}
