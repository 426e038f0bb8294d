/*
 * An argument error that carries a ManifestVerificationFailure category together with its message
 * and cause.
 */
package com.welmevex.tv.updates.security

class ManifestVerificationException(
    val failure: ManifestVerificationFailure,
    message: String,
    cause: Throwable? = null
) : IllegalArgumentException(message, cause)
