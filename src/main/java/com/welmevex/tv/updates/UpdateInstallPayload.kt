/*
 * Copies an update APK from a stream while counting the bytes and hashing them with SHA-256. It
 * fails unless the length and the lowercase hex digest both equal the expected values, and on
 * success it returns the length.
 */
package com.welmevex.tv.updates

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

internal object UpdateInstallPayload {
    fun copyVerified(input: InputStream, output: OutputStream, expectedSize: Long, expectedSha256: String): Long {
        require(expectedSize in 1..2_147_483_648L)
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var actualSize = 0L
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            if (read == 0) continue
            // Checked before writing, so an oversized stream fails without writing more than
            // expectedSize bytes; bytes written before any failed check stay in output.
            check(actualSize + read <= expectedSize) { "APK exceeds signed length" }
            output.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            actualSize += read.toLong()
        }
        check(actualSize == expectedSize) { "APK is truncated" }
        check(digest.digest().joinToString("") { "%02x".format(it) } == expectedSha256) { "APK changed during install preparation" }
        return actualSize
    }
}
