/*
 * Shared constants for manifest handling: the signature field name, the JSON number grammar, size
 * and depth limits, and the separator prefix for each schema version.
 */
@file:JvmName("ManifestJsonKt")

package com.welmevex.tv.updates.security

internal const val SIGNATURE_FIELD = "manifestSignature"

internal val JSON_NUMBER = Regex("""-?(?:0|[1-9][0-9]*)(?:\.[0-9]+)?(?:[eE][+-]?[0-9]+)?""")

internal const val MAX_MANIFEST_BYTES = 128 * 1024
internal const val MAX_JSON_NESTING_DEPTH = 32

internal val DOMAIN_SEPARATOR_V1 = "welmevex-update-manifest-v1\n".toByteArray(Charsets.US_ASCII)
internal val DOMAIN_SEPARATOR_V2 = "welmevex-update-manifest-v2\n".toByteArray(Charsets.US_ASCII)
