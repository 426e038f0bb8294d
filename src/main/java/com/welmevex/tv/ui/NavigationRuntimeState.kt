/*
 * Holds navigation state in Compose snapshot state, so composables that read it recompose when it
 * changes.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class NavigationRuntimeState(
    stack: List<Screen> = emptyList(),
    consumedPlaybackRequestId: Long = 0L,
) {
    var stack by mutableStateOf(stack)
    /**
     * mutableLongStateOf stores the long without boxing; starts at 0 unless given.
     */
    var consumedPlaybackRequestId by mutableLongStateOf(consumedPlaybackRequestId)
}
