/*
 * Wraps three existing stores in delegating implementations so that each mutating call is packaged
 * as a lambda and handed to the caller-supplied writeIfAllowed gate. The gate decides whether and
 * when that lambda runs. If it never invokes the lambda, the write is dropped and the wrapped
 * store stays unchanged, while reads keep returning whatever that store holds.
 */
@file:JvmName("PlaybackBoundStoresKt")

package com.welmevex.tv.data.library.sync

import com.welmevex.tv.data.library.ContinueWatchingEntry
import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.EpisodeId
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.resume.ResumeStore

// Reads pass straight through; every write is routed through writeIfAllowed.
internal fun playbackBoundStores(
    resume: ResumeStore,
    history: ContinueWatchingStore,
    episodes: EpisodeWatchStore,
    writeIfAllowed: (() -> Unit) -> Unit,
) = PlaybackBoundStores(
    resume = object : ResumeStore {
        override fun load(movieId: String): Long? = resume.load(movieId)
        override fun save(movieId: String, positionMs: Long) {
            // The lambda captures movieId and positionMs, so a gate that defers it still writes
            // the values from this call.
            writeIfAllowed { resume.save(movieId, positionMs) }
        }
        override fun clear(movieId: String) {
            writeIfAllowed { resume.clear(movieId) }
        }
    },
    history = object : ContinueWatchingStore {
        override fun list(): List<ContinueWatchingEntry> = history.list()
        override fun upsert(
            ref: MediaRef,
            positionMs: Long,
            durationMs: Long,
            completed: Boolean,
        ) {
            // The gate receives only an opaque action; it cannot tell which store or which
            // arguments the write touches.
            writeIfAllowed { history.upsert(ref, positionMs, durationMs, completed) }
        }
        override fun restoreSeriesSelection(ref: MediaRef) {
            writeIfAllowed { history.restoreSeriesSelection(ref) }
        }
        override fun remove(id: String) {
            writeIfAllowed { history.remove(id) }
        }
        override fun clear() {
            writeIfAllowed { history.clear() }
        }
    },
    episodes = object : EpisodeWatchStore {
        // Reads skip the gate, so they can observe state that a deferred write has not reached
        // yet.
        override fun lastSelected(movieId: String): EpisodeId? = episodes.lastSelected(movieId)
        override fun completed(movieId: String): Set<EpisodeId> = episodes.completed(movieId)
        override fun markSelected(movieId: String, id: EpisodeId) {
            writeIfAllowed { episodes.markSelected(movieId, id) }
        }
        override fun markCompleted(movieId: String, id: EpisodeId) {
            writeIfAllowed { episodes.markCompleted(movieId, id) }
        }
    },
)
