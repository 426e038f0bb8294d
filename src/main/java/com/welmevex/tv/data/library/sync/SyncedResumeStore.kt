/*
 * Adapts AccountLibraryCoordinator to ResumeStore, forwarding each save, load and clear of a
 * movie's playback position unchanged.
 */
package com.welmevex.tv.data.library.sync

import com.welmevex.tv.data.resume.ResumeStore

class SyncedResumeStore(
    private val library: AccountLibraryCoordinator
) : ResumeStore {
    override fun save(movieId: String, positionMs: Long) {
        library.saveResume(movieId, positionMs)
    }

    override fun load(movieId: String): Long? = library.loadResume(movieId)

    override fun clear(movieId: String) {
        library.clearResume(movieId)
    }
}
