/*
 * Bridges speech recognizer callbacks into Compose state. isListening turns on when the recognizer
 * is ready and turns off on end of speech, on error or on results. Errors become one of four
 * caller-supplied messages sent to the error handler, and the top recognition result goes to the
 * result handler. Both handlers are read from State when each callback fires, so the latest
 * lambdas are the ones called.
 */
package com.welmevex.tv.ui.search

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class VoiceRecognitionListener(
    private val isListening: MutableState<Boolean>,
    private val voiceErrorHandler: State<(String) -> Unit>,
    private val voiceMicrophoneError: String,
    private val voiceNetworkError: String,
    private val voiceBusyError: String,
    private val voiceNoResult: String,
    private val voiceResultHandler: State<(String) -> Unit>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        isListening.value = true
    }

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        isListening.value = false
    }

    override fun onError(error: Int) {
        isListening.value = false
        // Network and network-timeout errors share one message, while busy and missing-permission
        // errors each get their own. Any other code, such as no match, falls back to
        // voiceNoResult.
        voiceErrorHandler.value(
            when (error) {
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> voiceNetworkError

                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> voiceBusyError
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> voiceMicrophoneError
                else -> voiceNoResult
            },
        )
    }

    override fun onResults(results: Bundle?) {
        isListening.value = false
        // Only the first candidate is used. A null bundle, a missing list or an empty list all
        // yield an empty string, which is still passed to the handler.
        val spokenQuery = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
        voiceResultHandler.value(spokenQuery)
    }

    override fun onPartialResults(partialResults: Bundle?) = Unit

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
