/*
 * Categories of manifest fetch failure, carried in UpdateManifestFetchException's failure field.
 */
package com.welmevex.tv.updates.security

enum class UpdateManifestFetchFailure {
    INVALID_URL,
    HTTP_STATUS,
    TOO_LARGE,
    EMPTY_BODY,
    NETWORK
}
