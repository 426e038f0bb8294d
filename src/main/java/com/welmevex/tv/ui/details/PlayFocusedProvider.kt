/*
 * Returns the shared state's current Boolean on each call, so every reader sees the latest write.
 */
package com.welmevex.tv.ui.details

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class PlayFocusedProvider(
    private val playFocusedDelegate: MutableState<Boolean>
) : Lambda<Boolean>(0), Function0<Boolean> {
    override fun invoke(): Boolean = playFocusedDelegate.value
}
