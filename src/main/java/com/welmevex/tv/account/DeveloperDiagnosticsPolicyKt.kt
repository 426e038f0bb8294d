/*
 * Shows the endpoint editor for the lab profile whatever the flag, or for the configured profile
 * only when diagnostics are enabled.
 */
@file:JvmName("DeveloperDiagnosticsPolicyKt")

package com.welmevex.tv.account

fun shouldShowAccountEndpointEditor(
    profile: String,
    developerDiagnosticsEnabled: Boolean,
): Boolean =
    profile == "configured" && developerDiagnosticsEnabled ||
        profile == "lab-site-access-ui"
