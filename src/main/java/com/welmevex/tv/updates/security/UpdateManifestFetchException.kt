/*
 * An IOException that also carries an UpdateManifestFetchFailure category next to its message and
 * optional cause.
 */
package com.welmevex.tv.updates.security

import java.io.IOException

class UpdateManifestFetchException(
    val failure: UpdateManifestFetchFailure,
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
