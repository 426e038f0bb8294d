/*
 * Waits until the elapsed-realtime deadline, at least 1 ms. Then, under the coordinator lock, it
 * removes the key's progress job and requests a sync, but only if this coroutine is still the job
 * registered for that key.
 */
package com.welmevex.tv.data.library.sync

import android.os.SystemClock
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay

private suspend fun releaseProgressSyncAfter(deadline: Long, coordinator: AccountLibraryCoordinator, key: String) {
    delay((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
    val job = currentCoroutineContext()[Job]
    synchronized(coordinator.lock) {
        if (coordinator.progressSyncJobs[key] === job) {
            coordinator.progressSyncJobs.remove(key)
            coordinator.requestSync()
        }
    }
}
