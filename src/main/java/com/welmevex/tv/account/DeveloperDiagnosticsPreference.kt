/*
 * Wraps a diagnostics store, handing reads and writes of the enabled flag straight to it.
 */
package com.welmevex.tv.account

class DeveloperDiagnosticsPreference(
    private val store: DeveloperDiagnosticsStore,
) {
    fun isEnabled(): Boolean = store.readEnabled()

    fun setEnabled(enabled: Boolean) {
        store.writeEnabled(enabled)
    }
}
