/*
 * Holds one account request's method, path, outcome and duration, and renders them as a single log
 * line.
 */
package com.welmevex.tv.account

data class AccountRequestTrace(
    val method: String,
    val path: String,
    val statusCode: Int?,
    val errorClass: String?,
    val durationMs: Long
) {
    fun toLogLine(): String = buildString {
        append(method).append(' ').append(path).append(" -> ")
        // A null status prints NO_HTTP_STATUS.
        append(statusCode?.let { "HTTP $it" } ?: "NO_HTTP_STATUS")
        errorClass?.let { append("/").append(it) }
        append(" (").append(durationMs).append("ms)")
    }
}
