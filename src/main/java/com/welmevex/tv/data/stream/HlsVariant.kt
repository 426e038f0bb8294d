package com.welmevex.tv.data.stream

data class HlsVariant(
    val playlistUrl: String,
    val bandwidth: Long,
    val width: Int = 0,
    val height: Int = 0
) {
    val label: String
        get() = when {
            height >= 2160 -> ""
            height >= 1080 -> "$height"
            height >= 720 -> "$height"
            height > 0 -> "$height"
            bandwidth > 0L -> "${bandwidth / 1000}"
            else -> "Default"
        }
}
