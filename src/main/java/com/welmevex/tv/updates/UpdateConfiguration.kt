package com.welmevex.tv.updates

import com.welmevex.tv.BuildConfig

/**
 * Where the signed update manifest is fetched from and the Ed25519 key it must be signed with.
 * Updates are enabled only when there is at least one manifest URL and a valid key.
 */
class UpdateConfiguration(
    val enabled: Boolean,
    val manifestUrls: List<String>,
    val publicKey: ByteArray?,
) {
    companion object {
        /** JVM system properties that point runs and tests at another update server and its key. */
        const val MANIFEST_URL_PROPERTY = "welmevex.update.manifestUrl"
        const val PUBLIC_KEY_PROPERTY = "welmevex.update.publicKey"

        fun fromBuild(): UpdateConfiguration {
            val override = System.getProperty(MANIFEST_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            val urls = if (override != null) listOf(override) else
                (listOf(BuildConfig.UPDATE_MANIFEST_URL) + BuildConfig.UPDATE_MANIFEST_FALLBACK_URLS.split(','))
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
            val key = UpdatePublicKey.decode(
                System.getProperty(PUBLIC_KEY_PROPERTY) ?: BuildConfig.UPDATE_MANIFEST_PUBLIC_KEY
            )
            return UpdateConfiguration(urls.isNotEmpty() && key != null, urls, key)
        }
    }
}
