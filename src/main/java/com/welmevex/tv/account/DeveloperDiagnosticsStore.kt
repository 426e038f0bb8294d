/*
 * Abstracts persistence of the developer diagnostics enabled flag behind one read and one write
 * call.
 */
package com.welmevex.tv.account

interface DeveloperDiagnosticsStore {
    fun readEnabled(): Boolean

    fun writeEnabled(enabled: Boolean)
}
