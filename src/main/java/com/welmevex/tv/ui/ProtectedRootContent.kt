/*
 * Bundles a nullable client, screen and boot error into one value.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.data.client.WelmevexClient

internal data class ProtectedRootContent(
    val client: WelmevexClient?,
    val screen: Screen?,
    val bootError: String?,
)
