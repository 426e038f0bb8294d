/*
 * Turns an OkHttp cookie into one line of seven pipe-separated fields and back again. The name,
 * value, domain and path are encoded as UTF-8 Base64, so the line carries no raw pipes.
 */
package com.welmevex.tv.data.session

import java.nio.charset.StandardCharsets
import java.util.Base64
import okhttp3.Cookie

object SessionCookieSerializer {
    private val encoder = Base64.getEncoder()
    private val decoder = Base64.getDecoder()

    fun serialize(cookie: Cookie): String {
        val domain = cookie.domain.removePrefix(".")
        val sb = StringBuilder()
        // Standard Base64 output never contains a pipe, so splitting on pipes cannot cut a field
        // in two.
        sb.append(encoder.encodeToString(cookie.name.toByteArray(StandardCharsets.UTF_8))).append("|")
        sb.append(encoder.encodeToString(cookie.value.toByteArray(StandardCharsets.UTF_8))).append("|")
        sb.append(encoder.encodeToString(domain.toByteArray(StandardCharsets.UTF_8))).append("|")
        sb.append(encoder.encodeToString(cookie.path.toByteArray(StandardCharsets.UTF_8))).append("|")
        sb.append(cookie.expiresAt).append("|")
        sb.append(if (cookie.secure) "1" else "0").append("|")
        sb.append(if (cookie.httpOnly) "1" else "0")
        return sb.toString()
    }

    fun deserialize(serialized: String): Cookie {
        val parts = serialized.split("|")
        // Any other field count throws IllegalArgumentException. SharedPrefsSessionStore.load
        // catches that and skips the entry.
        require(parts.size == 7) { "Invalid cookie serialization format: $serialized" }

        val name = String(decoder.decode(parts[0]), StandardCharsets.UTF_8)
        val value = String(decoder.decode(parts[1]), StandardCharsets.UTF_8)
        val domain = String(decoder.decode(parts[2]), StandardCharsets.UTF_8)
        val path = String(decoder.decode(parts[3]), StandardCharsets.UTF_8)
        // A non-numeric expiry throws NumberFormatException, and bad Base64 in an earlier field
        // throws IllegalArgumentException.
        val expiresAt = parts[4].toLong()
        val secure = parts[5] == "1"
        val httpOnly = parts[6] == "1"

        val builder = Cookie.Builder()
            .name(name)
            .value(value)
            .domain(domain)
            .path(path)
            .expiresAt(expiresAt)

        // The secure and httpOnly builder calls take no argument, so each is called only when its
        // flag was stored as "1".
        if (secure) builder.secure()
        if (httpOnly) builder.httpOnly()

        return builder.build()
    }
}
