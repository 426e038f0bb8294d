package com.welmevex.tv.app

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The device's decoders, a plain stand-in (no picture is decoded here): Robolectric's fake
 * MediaCodec registered as an H.264 decoder up to 2160p, the video the site stand-in's HLS
 * segments carry. Each access unit comes out as one frame at its own time, so ExoPlayer gets to
 * READY and its position moves with the clock. Robolectric resets its codec list after each test,
 * so the launcher registers the decoder at every start.
 */
internal object DeviceDecoders {
    private const val NAME = "stand-in.avc.decoder"

    fun register() {
        val level = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileBaseline
            level = CodecProfileLevel.AVCLevel52
        }
        val capabilities = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160))
            .setProfileLevels(arrayOf(level))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
    }
}
