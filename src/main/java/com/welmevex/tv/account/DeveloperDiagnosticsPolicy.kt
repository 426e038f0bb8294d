/*
 * Counts version taps toward seven; the seventh tap (previousTaps 6) triggers the enable prompt
 * and resets the count to 0.
 */
package com.welmevex.tv.account

object DeveloperDiagnosticsPolicy {
    const val REQUIRED_VERSION_TAPS = 7

    fun nextTapCount(previousTaps: Int): Int = if (shouldPromptForEnable(previousTaps)) 0 else previousTaps + 1

    fun shouldPromptForEnable(previousTaps: Int): Boolean = previousTaps + 1 >= REQUIRED_VERSION_TAPS
}
