/*
 * Internal argument error raised by ManifestJson for decoding, parsing and canonicalization
 * failures.
 */
package com.welmevex.tv.updates.security

internal class ManifestJsonException(
    message: String,
    cause: Throwable? = null
) : IllegalArgumentException(message, cause)
