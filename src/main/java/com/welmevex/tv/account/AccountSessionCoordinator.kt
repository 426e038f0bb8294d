package com.welmevex.tv.account

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Guards account session storage with a context generation and a session generation.
 *
 * Writes are accepted only while the caller's generations still match, so login,
 * refresh and logout don't overwrite each other's storage mutations.
 */
class AccountSessionCoordinator {
    private val stateLock = Any()
    /**
     * A separate Mutex is used because a synchronized lock cannot be held across suspension
     * points.
     */
    private val refreshLock = Mutex()
    private var contextGeneration = 0L
    private var sessionGeneration = 0L

    /** Returns the current context generation for one coordinated session owner. */
    fun bindContext(): Long = synchronized(stateLock) { contextGeneration }

    /** Returns the stored tokens only if the context generation is still current. */
    fun current(storage: AccountStorage, context: Long): AccountSessionSnapshot? = synchronized(stateLock) {
        if (context != contextGeneration) return null
        storage.read()?.let { AccountSessionSnapshot(contextGeneration, sessionGeneration, it) }
    }

    /** Saves a freshly authorized session under the caller-owned context generation. */
    fun replaceSession(
        storage: AccountStorage,
        context: Long,
        tokens: AccountTokens,
        endpoint: String,
    ): AccountSessionSnapshot? = synchronized(stateLock) {
        if (context != contextGeneration) return null
        // Bumping the session generation before saving makes every earlier snapshot fail matches,
        // so an in-flight refresh cannot overwrite this login.
        sessionGeneration++
        storage.save(tokens, endpoint)
        AccountSessionSnapshot(contextGeneration, sessionGeneration, tokens)
    }

    /** Persists a refresh only if the snapshot still matches both generations and the stored tokens. */
    fun updateRefresh(
        storage: AccountStorage,
        expected: AccountSessionSnapshot,
        tokens: AccountTokens,
    ): AccountSessionSnapshot? = synchronized(stateLock) {
        // Stored tokens are compared too, so a write that bypassed the coordinator still makes the
        // snapshot stale.
        if (!matches(storage, expected)) return null
        storage.save(tokens)
        // The generations are kept, so the returned snapshot can be used for the next refresh or
        // clear.
        expected.copy(tokens = tokens)
    }

    /** Clears the session only if the snapshot still matches the current state. */
    fun clearIfCurrent(storage: AccountStorage, expected: AccountSessionSnapshot): Boolean = synchronized(stateLock) {
        if (!matches(storage, expected)) return false
        sessionGeneration++
        storage.clear()
        true
    }

    /**
     * This clears by context alone, with no snapshot, but still bumps the session generation so
     * outstanding snapshots stop matching.
     */
    fun clearSession(storage: AccountStorage, context: Long): Boolean = synchronized(stateLock) {
        if (context != contextGeneration) return false
        sessionGeneration++
        storage.clear()
        true
    }

    /** Starts a new context generation and erases the stored credentials. */
    fun invalidateContext(storage: AccountStorage) = synchronized(stateLock) {
        // Bumping both generations makes every bound context and every snapshot stale.
        contextGeneration++
        sessionGeneration++
        storage.clear()
    }

    /** Serializes credential-rotating operations without holding the state lock. */
    suspend fun <T> withRefreshLock(block: suspend () -> T): T = refreshLock.withLock { block() }

    /**
     * Call only while holding stateLock.
     */
    private fun matches(storage: AccountStorage, expected: AccountSessionSnapshot): Boolean =
        expected.contextGeneration == contextGeneration &&
            expected.sessionGeneration == sessionGeneration &&
            storage.read() == expected.tokens
}
