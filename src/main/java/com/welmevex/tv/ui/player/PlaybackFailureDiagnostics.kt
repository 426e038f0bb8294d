package com.welmevex.tv.ui.player

import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.MediaLibraryInfo
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer

/** Why a decoder could not take the stream: no decoder for the format at all, or one that failed to start. */
internal enum class PlaybackFailureKind { NO_DECODER, DECODER_INIT, OTHER }

@OptIn(UnstableApi::class)
internal fun classifyPlaybackFailure(error: PlaybackException): PlaybackFailureKind {
    val init = generateSequence(error.cause) { it.cause }.take(4)
        .filterIsInstance<MediaCodecRenderer.DecoderInitializationException>()
        .firstOrNull()
    return when {
        init == null -> PlaybackFailureKind.OTHER
        init.codecInfo == null -> PlaybackFailureKind.NO_DECODER
        else -> PlaybackFailureKind.DECODER_INIT
    }
}

/** Notice shown while playback steps down from [fromQuality] to [toQuality] after a decoder failure. */
internal fun fallbackMessage(fromQuality: Int, toQuality: Int, kind: PlaybackFailureKind): String =
    when (kind) {
        PlaybackFailureKind.NO_DECODER ->
            "Устройство не поддерживает ${qualityLabel(fromQuality)}. Переключаем на ${qualityLabel(toQuality)}"
        else ->
            "Видеодекодер не справился с ${qualityLabel(fromQuality)}. Переключаем на ${qualityLabel(toQuality)}"
    }

internal fun exhaustedPlaybackMessage(): String =
    "Устройство не смогло воспроизвести видео ни в одном качестве. Нажмите «Повторить»."

/** One log line describing a playback error, the video format that was playing and the device. */
internal fun buildPlaybackErrorDiagnostic(
    error: PlaybackException,
    format: Format?,
    manufacturer: String,
    model: String,
    sdkInt: Int,
): String {
    val video = format?.let { "${it.sampleMimeType ?: "?"} ${it.codecs ?: "?"} ${it.width}x${it.height} ${it.bitrate}bps" } ?: "-"
    val causes = generateSequence(error.cause) { it.cause }.take(3)
        .joinToString(" <- ") { "${it::class.java.simpleName}: ${it.message?.take(120) ?: ""}" }
    return "PlaybackError code=${error.errorCodeName} video=[$video] device=$manufacturer $model api=$sdkInt causes=[$causes]"
}

/** Logs the heap use of the app at a playback [phase]. */
internal fun logPlaybackMemory(phase: String, quality: Int) {
    val runtime = Runtime.getRuntime()
    val usedMiB = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L)
    val maxMiB = runtime.maxMemory() / (1024L * 1024L)
    Log.i("Welmevex", "Playback memory phase=$phase quality=$quality heapUsedMiB=$usedMiB heapMaxMiB=$maxMiB")
}

/** Logs which player library plays the stream. */
@OptIn(UnstableApi::class)
internal fun logPlaybackProvider() {
    Log.i("Welmevex", "Playback provider: ${MediaLibraryInfo.VERSION_SLASHY}")
}
