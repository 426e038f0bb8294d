package com.welmevex.tv.account

class DeveloperDiagnosticsPreference(
    private val store: DeveloperDiagnosticsStore,
) {
    /**
     * No caching: every read and write goes straight to the store.
     */
    var isEnabled: Boolean
        get() = store.readEnabled()
        set(enabled) {
            store.writeEnabled(enabled)
        }
}
