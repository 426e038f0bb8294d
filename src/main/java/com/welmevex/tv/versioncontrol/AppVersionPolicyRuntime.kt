/*
 * Builds the VersionPolicyController from the application's update configuration and the build
 * constants. Policy URLs and a verifier are supplied only when updates are enabled and a public
 * key is set; otherwise the controller gets an empty URL list and a null verifier.
 */
package com.welmevex.tv.versioncontrol

import android.content.Context
import com.welmevex.tv.BuildConfig
import com.welmevex.tv.WelmevexApplication

fun createAppVersionPolicyController(context: Context): VersionPolicyController {
    // Throws ClassCastException if the application object is not a WelmevexApplication.
    val configuration = (context.applicationContext as WelmevexApplication).updateConfiguration
    val trustedKey = configuration.publicKey
    val useTrustedResolver = configuration.enabled && trustedKey != null
    return VersionPolicyController(
        installedVersion = InstalledAppVersion(BuildConfig.VERSION_CODE.toLong(), BuildConfig.VERSION_NAME),
        urls = if (useTrustedResolver) {
            VersionPolicyFetcher.urlsFromManifestUrls(configuration.manifestUrls)
        } else {
            emptyList()
        },
        verifier = if (trustedKey != null && useTrustedResolver) {
            VersionPolicyVerifier(
                publicKey = trustedKey,
                expectedChannel = BuildConfig.UPDATE_CHANNEL,
                expectedPackageName = context.packageName,
            )
        } else {
            null
        },
    )
}
