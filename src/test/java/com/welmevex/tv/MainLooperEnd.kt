package com.welmevex.tv

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.robolectric.Shadows.shadowOf

/**
 * Ends a test whose app coroutines may still be running (a blocking download on Dispatchers.IO
 * that resumes on the main thread after the screen is gone): stop the servers first, then this runs
 * the main looper in real time until [scope]'s job has completed, then idles it. Robolectric drops
 * the main looper's queue between tests while Compose's main dispatcher stays marked as scheduled,
 * so a continuation queued after the test would leave the next test's compositions without frames.
 */
fun finishOnMainLooper(scope: CoroutineScope?, idle: Duration = Duration.ZERO) {
    val looper = shadowOf(Looper.getMainLooper())
    val job = scope?.coroutineContext?.get(Job)
    val end = System.currentTimeMillis() + 15_000
    while (job != null && !job.isCompleted) {
        check(System.currentTimeMillis() < end) { "the app's coroutines did not finish" }
        looper.idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    looper.idleFor(idle)
}
