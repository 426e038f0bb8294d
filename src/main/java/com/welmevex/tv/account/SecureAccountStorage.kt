package com.welmevex.tv.account

import android.content.Context
import java.util.UUID

/**
 * Keeps the account session in private SharedPreferences of the build profile: tokens, device id,
 * the server that issued them, and a stable installation id that outlives sign-outs.
 */
class SecureAccountStorage(
    context: Context,
    profile: String,
) : AccountStorage {
    private val name = "account_session_$profile"
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    // Storages of the same preferences file share one coordinator; the interned name stays
    // reachable while any of them lives.
    override val sessionCoordinationKey: Any = name.intern()

    override fun read(): AccountTokens? {
        val access = prefs.getString(KEY_ACCESS, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH, null) ?: return null
        val device = prefs.getString(KEY_DEVICE, null) ?: return null
        return AccountTokens(access, refresh, device)
    }

    override fun save(value: AccountTokens) {
        prefs.edit()
            .putString(KEY_ACCESS, value.accessToken)
            .putString(KEY_REFRESH, value.refreshToken)
            .putString(KEY_DEVICE, value.deviceId)
            .apply()
    }

    @Synchronized
    override fun installationId(): String =
        prefs.getString(KEY_INSTALLATION, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALLATION, it).apply() }

    /** Drops the session and the server it is bound to; the installation id stays. */
    override fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_DEVICE)
            .remove(KEY_ENDPOINT)
            .apply()
    }

    override fun sessionEndpoint(): String? = prefs.getString(KEY_ENDPOINT, null)

    override fun bindSessionEndpoint(endpoint: String) {
        prefs.edit().putString(KEY_ENDPOINT, endpoint).apply()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_DEVICE = "device_id"
        const val KEY_ENDPOINT = "session_endpoint"
        const val KEY_INSTALLATION = "installation_id"
    }
}
