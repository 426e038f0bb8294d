@file:JvmName("FocusTraceKt")

package com.welmevex.tv.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Composition tracing is not installed; this composable emits nothing. */
@Composable
fun TraceComposition(target: String) {
}

/** Returns the modifier unchanged; focus changes are not traced. */
fun Modifier.traceFocus(target: String): Modifier = this
