/*
 * Releases a speech recognizer when a Compose effect is disposed: it cancels, then destroys. Each
 * call is guarded separately, so a throwing cancel still lets destroy run, and a null recognizer
 * is skipped.
 */
package com.welmevex.tv.ui.search

import android.speech.SpeechRecognizer

import androidx.compose.runtime.DisposableEffectResult

class SpeechRecognizerDisposer(private val speechRecognizer: SpeechRecognizer?) : DisposableEffectResult {
    override fun dispose() {
        try {
            speechRecognizer?.cancel()
        } catch (e: Exception) {
        }
        try {
            speechRecognizer?.destroy()
        } catch (e: Exception) {
        }
    }
}
