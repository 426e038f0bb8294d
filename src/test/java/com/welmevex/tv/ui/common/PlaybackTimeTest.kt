/*
 * Checks formatPlaybackTime: negatives show 0:00, times below an hour are m:ss truncated, and from
 * an hour on h:mm:ss.
 */
package com.welmevex.tv.ui.common

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackTimeTest {
    @Test
    fun minutesBelowAnHourHoursFromAnHour() {
        assertEquals("0:00", formatPlaybackTime(-5_000L))
        assertEquals("59:59", formatPlaybackTime(3_599_999L))
        assertEquals("1:00:00", formatPlaybackTime(3_600_000L))
        assertEquals("2:03:04", formatPlaybackTime(7_384_000L))
    }
}
