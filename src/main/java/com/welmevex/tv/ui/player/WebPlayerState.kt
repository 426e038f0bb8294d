package com.welmevex.tv.ui.player

/** Trạng thái player trích từ trang web. */
data class WebPlayerState(
    val videoPresent: Boolean = false,
    val ready: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val paused: Boolean = true,
    val ended: Boolean = false,
    val readyState: Int = 0,
    val bufferedSec: Double = -1.0,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val quality: Int = 0,
    val qualityOptions: List<Int> = emptyList(),
    val audioNames: List<String> = emptyList(),
    val audioCurrent: Int = -1,
    val errorCode: Int = 0,
    /** Số nguồn audio đã probe. */
    val wsSources: Int = 0,
    /** Nhãn các nguồn audio đã probe. */
    val wsAudioLabels: List<String> = emptyList(),
    /** Audio hiện đang phát (khớp nhãn trong [wsAudioLabels]). */
    val wsAudioCurrent: String = "",
    val loadId: Long = 0L,
    /** Video đang phát nằm trong khung quảng cáo. */
    val adContainerVideo: Boolean = false,
    val playerMedia: Boolean = false,
) {
    /** Sẵn sàng probe nguồn khi không phải video quảng cáo. */
    internal val readyForSourceProbe: Boolean get() = ready && !adContainerVideo
}
