/*
 * Groups one resume, continue-watching and episode-watch store into a single value that
 * playbackBoundStores builds.
 */
package com.welmevex.tv.data.library.sync

import com.welmevex.tv.data.library.ContinueWatchingStore
import com.welmevex.tv.data.library.EpisodeWatchStore
import com.welmevex.tv.data.resume.ResumeStore

data class PlaybackBoundStores(
    val resume: ResumeStore,
    val history: ContinueWatchingStore,
    val episodes: EpisodeWatchStore,
)
