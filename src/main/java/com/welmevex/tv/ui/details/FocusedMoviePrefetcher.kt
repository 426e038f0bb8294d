/*
 * Turns focus changes on movies into delayed background loads: each new page URL cancels the
 * pending wait, and after 350 ms a load starts unless one is still running. Load errors other than
 * cancellation are dropped. Closing cancels both jobs and forgets the focused URL, so the same
 * movie can start a prefetch again.
 */
package com.welmevex.tv.ui.details

import com.welmevex.tv.data.model.Movie

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FocusedMoviePrefetcher(
    private val scope: CoroutineScope,
    private val load: suspend (Movie) -> Unit,
) : AutoCloseable {
    private var focusedPath: String? = null
    private var pending: Job? = null
    private var loading: Job? = null

    fun focus(movie: Movie) {
        // Focusing the same page URL again leaves the pending timer running instead of restarting
        // it.
        if (focusedPath == movie.pageUrl) return
        focusedPath = movie.pageUrl
        pending?.cancel()
        pending = scope.launch {
            // Wait for focus to settle, and keep at most one load running at a time.
            delay(350)
            if (loading?.isActive == true) return@launch
            loading = scope.launch {
                try {
                    load(movie)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Prefetch failures are ignored.
                }
            }
        }
    }

    override fun close() {
        pending?.cancel()
        pending = null
        loading?.cancel()
        loading = null
        focusedPath = null
    }
}
