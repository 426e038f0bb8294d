/*
 * An IOException that records which kind of policy download failure occurred.
 */
package com.welmevex.tv.versioncontrol

import java.io.IOException

class VersionPolicyFetchException(
    val failure: VersionPolicyFetchFailure,
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
