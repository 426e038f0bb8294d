/*
 * Converts downloaded bytes into a whole percent of the signed total, always from 0 to 100.
 */
package com.welmevex.tv.updates

internal object UpdateProgressPolicy {
    fun percent(downloadedBytes: Long, signedTotalBytes: Long): Int {
        if (signedTotalBytes <= 0L) return 0
        // BigInteger keeps bytes times 100 from overflowing Long, and division rounds down, so 50
        // of 200 gives 25.
        return java.math.BigInteger.valueOf(downloadedBytes.coerceIn(0L, signedTotalBytes))
            .multiply(java.math.BigInteger.valueOf(100L))
            .divide(java.math.BigInteger.valueOf(signedTotalBytes))
            .toInt()
    }
}
