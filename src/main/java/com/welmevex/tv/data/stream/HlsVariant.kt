/*
 * A variant stream whose label prefers height, then bandwidth in kbps, then "Default".
 */
package com.welmevex.tv.data.stream

data class HlsVariant(
    val playlistUrl: String,
    val bandwidth: Long,
    val width: Int = 0,
    val height: Int = 0
) {
    val label: String
        get() = when {
            height >= 2160 -> "4K"
            height >= 1080 -> "${height}p"
            height >= 720 -> "${height}p"
            height > 0 -> "${height}p"
            // Bandwidth 2500000 with unknown height shows "2500 kbps".
            bandwidth > 0L -> "${bandwidth / 1000} kbps"
            else -> "Default"
        }
}
