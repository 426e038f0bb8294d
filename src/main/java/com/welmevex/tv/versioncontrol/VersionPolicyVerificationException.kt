/*
 * An IllegalArgumentException that records which kind of policy verification failure occurred.
 */
package com.welmevex.tv.versioncontrol

class VersionPolicyVerificationException(
    val failure: VersionPolicyVerificationFailure,
    message: String,
    cause: Throwable? = null
) : IllegalArgumentException(message, cause)
