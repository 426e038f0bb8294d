/*
 * Groups a version with an optional digest, issue time and artifact identity.
 */
package com.welmevex.tv.updates

data class UpdateOfferFloor(
    val version: Long,
    val digest: String?,
    val issuedAt: Long?,
    val artifactIdentity: String?,
)
