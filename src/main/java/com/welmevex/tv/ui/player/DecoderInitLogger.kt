/*
 * Media3 analytics listener that reports each video decoder initialization: the decoder's
 * diagnostic label, the holder's current quality and the init duration in milliseconds.
 */
package com.welmevex.tv.ui.player

import android.util.Log
import androidx.media3.exoplayer.analytics.AnalyticsListener

internal class DecoderInitLogger(private val holder: PlayerStateHolder) : AnalyticsListener {
    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        Log.i(
            "Welmevex",
            "Video decoder=${holder.playerDiagnosticLabel(decoderName)} quality=${holder.currentQuality} " +
                "initMs=$initializationDurationMs",
        )
        // The same details also go to the legacy playback log, tagged exo_decoder under the exo
        // probe load id, beside the other exo_ entries for that load.
        holder.logLegacyPlayback(
            holder.exoProbeLoadId,
            "exo_decoder",
            "decoder=${holder.playerDiagnosticLabel(decoderName)} quality=${holder.currentQuality} " +
                "initMs=$initializationDurationMs",
        )
    }
}
