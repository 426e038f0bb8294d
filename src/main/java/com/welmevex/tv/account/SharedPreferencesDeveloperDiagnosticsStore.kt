package com.welmevex.tv.account

import android.content.Context

/**
 * Keeps the developer diagnostics switch in private SharedPreferences; off until turned on.
 */
class SharedPreferencesDeveloperDiagnosticsStore(context: Context) : DeveloperDiagnosticsStore {
    private val prefs = context.getSharedPreferences("developer_diagnostics", Context.MODE_PRIVATE)

    override fun readEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    override fun writeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    private companion object {
        const val KEY_ENABLED = "enabled"
    }
}
