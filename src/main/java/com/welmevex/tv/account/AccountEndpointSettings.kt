package com.welmevex.tv.account

import android.content.Context

class AccountEndpointSettings(
    private val defaultUrl: String,
    private val overrideStore: AccountEndpointOverrideStore,
    private val allowOverrides: Boolean = true
) {
    constructor(
        context: Context,
        defaultUrl: String,
        allowOverrides: Boolean = true,
        overridePreferencesName: String = "account_endpoint_v1"
    ) : this(
        defaultUrl = defaultUrl,
        overrideStore = SharedPrefsAccountEndpointOverrideStore(context, overridePreferencesName),
        allowOverrides = allowOverrides
    )

    fun current(savedSessionEndpoint: String? = null): String {
        // Without overrides, the stored value and saved session endpoint are ignored. The build
        // default must be a usable endpoint, or checkNotNull throws.
        return if (allowOverrides) {
            resolveAccountEndpoint(defaultUrl, overrideStore.read(), savedSessionEndpoint)
        } else {
            checkNotNull(accountRepositoryEndpointOrNull(defaultUrl)) {
                "Сервер авторизации не задан в конфигурации сборки."
            }
        }
    }

    fun save(url: String) {
        // This throws IllegalStateException when overrides are disabled. The URL is stored in
        // normalized form.
        check(allowOverrides) { "Изменение сервера отключено для этого профиля сборки." }
        overrideStore.write(normalizeAccountEndpoint(url))
    }
}
