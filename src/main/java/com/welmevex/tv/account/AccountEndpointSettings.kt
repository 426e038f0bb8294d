/*
 * Chooses the account server URL and checks URLs that users enter. When overrides are allowed, the
 * URL comes from a valid saved-session endpoint, then a valid stored override, then the build
 * default. Otherwise only the build default counts. Normalization accepts only bare HTTPS origins
 * and strips the trailing slash, and endpointChangeDecision compares normalized forms to decide
 * whether a change must reset the session.
 */
package com.welmevex.tv.account

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class AccountEndpointSettings(
    private val defaultUrl: String,
    private val overrideStore: AccountEndpointOverrideStore,
    private val allowOverrides: Boolean = true
) {
    constructor(
        context: Context,
        defaultEndpoint: String,
        allowOverrides: Boolean = true,
        preferencesName: String = "account_endpoint_v1"
    ) : this(
        defaultUrl = defaultEndpoint,
        overrideStore = SharedPrefsAccountEndpointOverrideStore(context, preferencesName),
        allowOverrides = allowOverrides
    )

    /**
     * With overrides disabled, savedSessionEndpoint and the store are ignored; an invalid default
     * throws IllegalStateException.
     */
    fun current(savedSessionEndpoint: String? = null): String {
        return if (allowOverrides) {
            resolveAccountEndpoint(defaultUrl, overrideStore.read(), savedSessionEndpoint)
        } else {
            checkNotNull(accountRepositoryEndpointOrNull(defaultUrl)) {
                "Сервер авторизации не задан в конфигурации сборки."
            }
        }
    }

    fun save(url: String) {
        check(allowOverrides) { "Изменение сервера отключено для этого профиля сборки." }
        overrideStore.write(normalizeAccountEndpoint(url))
    }
}

/**
 * Holds normalized forms, so the membership test below compares like with like.
 */
val siteAccessUiLabEndpoints = setOf(
    "https://10.0.2.2:18443",
    "https://10.0.2.2:18445"
)

fun normalizeAccountEndpoint(input: String): String {
    val value = input.trim()
    require(value.isNotEmpty()) { "Введите HTTPS-адрес сервера." }
    val url = requireNotNull(value.toHttpUrlOrNull()) { "Неверный адрес сервера." }
    require(url.isHttps) { "Для сервера требуется HTTPS (https://)." }
    require(url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null && url.encodedPath == "/") {
        "Укажите только адрес сервера, без пути и параметров."
    }
    // HttpUrl prints a bare origin with "/", which is removed; the default port 443 is omitted.
    return url.toString().removeSuffix("/")
}

fun String.isSiteAccessUiLabEndpoint(): Boolean {
    val normalized = accountRepositoryEndpointOrNull(this)
    return normalized in siteAccessUiLabEndpoints
}

// Normalized endpoint, or null when the input is blank or not a valid server address.
fun accountRepositoryEndpointOrNull(input: String): String? {
    // The return inside ifBlank exits the whole function; other rejections become null through
    // runCatching.
    return runCatching { normalizeAccountEndpoint(input.ifBlank { return null }) }.getOrNull()
}

fun resolveAccountEndpoint(
    buildDefault: String,
    savedOverride: String?,
    savedSessionEndpoint: String? = null
): String {
    // The default is checked first, so an invalid build default throws even when an override is
    // valid.
    val fallback = accountRepositoryEndpointOrNull(buildDefault)
        ?: error("Сервер авторизации не задан в конфигурации сборки.")
    return accountRepositoryEndpointOrNull(savedSessionEndpoint.orEmpty())
        ?: accountRepositoryEndpointOrNull(savedOverride.orEmpty())
        ?: fallback
}

fun endpointChangeDecision(
    current: String,
    requested: String,
    hasSession: Boolean,
    confirmed: Boolean
): EndpointChangeDecision {
    // An invalid current value becomes null and never matches; an invalid requested value throws
    // IllegalArgumentException.
    val currentNormalized = accountRepositoryEndpointOrNull(current)
    val requestedNormalized = normalizeAccountEndpoint(requested)
    // An equal URL needs no change even with a session; otherwise a session needs confirmation
    // before it is reset.
    return when {
        currentNormalized == requestedNormalized -> EndpointChangeDecision.NO_CHANGE
        !hasSession -> EndpointChangeDecision.SAVE
        confirmed -> EndpointChangeDecision.SAVE_AND_RESET_SESSION
        else -> EndpointChangeDecision.CONFIRM_SESSION_RESET
    }
}
