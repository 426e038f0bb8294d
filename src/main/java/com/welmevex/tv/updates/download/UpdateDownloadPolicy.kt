/*
 * Checks the headers and body lengths of update download responses against a signed artifact size,
 * and throws DownloadPolicyException with INVALID_RESPONSE on any mismatch. validateResumeResponse
 * handles a ranged retry: it checks the bounds, then Content-Encoding and Content-Length through
 * the shared helpers, then branches on the status code. For a 206 it calls validateStrongEtag to
 * compare the tag with the one stored earlier. The object holds no mutable state, so calls do not
 * depend on each other.
 */
package com.welmevex.tv.updates.download

import kotlin.text.Charsets
import kotlin.text.Regex
import okhttp3.Headers

object UpdateDownloadPolicy {
    /**
     * Equals 2^31 bytes (2 GiB), one more than Int.MAX_VALUE.
     */
    const val ABSOLUTE_MAX_APK_BYTES: Long = 2_147_483_648L
    const val MAX_ETAG_BYTES: Int = 512

    private val CONTENT_RANGE = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)")

    sealed interface ResumeResponse {
        data class Append(
            val offset: Long,
            val bodyBytes: Long,
        ) : ResumeResponse
        data class RestartFromZero(val bodyBytes: Long) : ResumeResponse
    }

    fun validateStrongEtag(values: List<String>): String {
        if (values.size != 1) {
            throw DownloadPolicyException(
                DownloadFailure.INVALID_RESPONSE,
                "Expected one ETag",
            )
        }
        // A tag passes only when it is wrapped in quotes and every inner character is printable
        // ASCII other than a quote; for example "\"v1\"" passes, while weak W/"v1", unquoted v1 or
        // "\"a b\"" with a space fail.
        val tag = values.single()
        val isStrong = tag.toByteArray(Charsets.US_ASCII).size == tag.length &&
            tag.length in 2..MAX_ETAG_BYTES &&
            tag.first() == '"' &&
            tag.last() == '"' &&
            !tag.startsWith("W/") &&
            tag.substring(1, tag.length - 1).none { it !in '!'..'~' || it == '"' }
        if (!isStrong) {
            throw DownloadPolicyException(
                DownloadFailure.INVALID_RESPONSE,
                "ETag is not a valid strong ASCII entity tag",
            )
        }
        return tag
    }

    fun validateResumeResponse(
        statusCode: Int,
        headers: Headers,
        offset: Long,
        signedSizeBytes: Long,
        priorStrongEtag: String,
        actualBodyBytes: Long,
    ): ResumeResponse {
        // Reject impossible resume ranges before looking at any response header.
        if (offset <= 0L || signedSizeBytes <= offset || actualBodyBytes < 0L) {
            throw DownloadPolicyException(
                DownloadFailure.INVALID_RESPONSE,
                "Resume range bounds are invalid",
            )
        }
        validateIdentityEncoding(headers)
        val contentLength = singleOptionalLong(headers, "Content-Length")
        return when (statusCode) {
            // A 200 means the server sent the whole artifact instead of a range, so the full body
            // must equal the signed size and the caller is told to restart at byte zero.
            200 -> {
                if (contentLength != null && contentLength != signedSizeBytes) {
                    throw DownloadPolicyException(
                        DownloadFailure.INVALID_RESPONSE,
                        "Full restart Content-Length does not match signed size",
                    )
                }
                if (actualBodyBytes != signedSizeBytes) {
                    throw DownloadPolicyException(
                        DownloadFailure.INVALID_RESPONSE,
                        "Full restart body length does not match signed size",
                    )
                }
                ResumeResponse.RestartFromZero(signedSizeBytes)
            }
            206 -> {
                // The tag must equal the one saved with the partial file, so a changed artifact is
                // never appended onto the old bytes.
                val currentTag = validateStrongEtag(headers.values("ETag"))
                if (currentTag != priorStrongEtag) {
                    throw DownloadPolicyException(
                        DownloadFailure.INVALID_RESPONSE,
                        "Resume ETag changed",
                    )
                }
                val contentRange = singleRequired(headers, "Content-Range")
                val match = CONTENT_RANGE.matchEntire(contentRange) ?: throw
                    DownloadPolicyException(DownloadFailure.INVALID_RESPONSE, "Content-Range is invalid")
                // toLongOrNull gives null for digit strings beyond the Long range, and null never
                // equals the expected values, so such ranges throw below.
                val start = match.groupValues[1].toLongOrNull()
                val end = match.groupValues[2].toLongOrNull()
                val total = match.groupValues[3].toLongOrNull()
                // For a signed size of 1000 and an offset of 400, the only accepted range is
                // "bytes 400-999/1000" with a 600-byte body, and any Content-Length must also be
                // 600; the result is Append(400, 600).
                val expectedBody = signedSizeBytes - offset
                if (start != offset || end != signedSizeBytes - 1L || total != signedSizeBytes ||
                    expectedBody <= 0L || actualBodyBytes != expectedBody ||
                    (contentLength != null && contentLength != expectedBody)
                ) {
                    throw DownloadPolicyException(
                        DownloadFailure.INVALID_RESPONSE,
                        "Content-Range/body length does not match the signed artifact",
                    )
                }
                ResumeResponse.Append(offset, expectedBody)
            }
            else -> throw DownloadPolicyException(
                DownloadFailure.INVALID_RESPONSE,
                "Expected HTTP 206 for resume; got $statusCode",
            )
        }
    }

    fun validateIdentityEncoding(headers: Headers) {
        val values = headers.values("Content-Encoding")
        // Passes when the header is absent or holds a single "identity" in any letter case; a
        // single "gzip", or two values of any kind, throws.
        if (values.size > 1 || values.singleOrNull()?.equals("identity", ignoreCase = true) == false) {
            throw DownloadPolicyException(
                DownloadFailure.INVALID_RESPONSE,
                "Transformed or duplicate Content-Encoding is not allowed",
            )
        }
    }

    fun singleOptionalLong(headers: Headers, name: String): Long? {
        val values = headers.values(name)
        if (values.size > 1) {
            throw DownloadPolicyException(DownloadFailure.INVALID_RESPONSE, "Duplicate $name")
        }
        // Non-numeric, negative or overflowing values become null; an absent header returns null
        // while a present but unparsable one throws, so callers can tell a missing value from a
        // malformed one.
        val parsed = values.singleOrNull()?.toLongOrNull()?.takeIf { it >= 0L }
        if (parsed != null || values.isEmpty()) return parsed
        throw DownloadPolicyException(DownloadFailure.INVALID_RESPONSE, "$name is invalid")
    }

    private fun singleRequired(headers: Headers, name: String): String {
        val values = headers.values(name)
        // A missing header and a repeated header both throw, unlike singleOptionalLong, which
        // allows absence.
        if (values.size != 1) {
            throw DownloadPolicyException(DownloadFailure.INVALID_RESPONSE, "Expected one $name")
        }
        return values.single()
    }
}
