/*
 * Holds the running app's version code and name, and rejects a non-positive code or a blank name.
 */
package com.welmevex.tv.versioncontrol

data class InstalledAppVersion(val code: Long, val name: String) {
    init {
        require(code > 0) { "Installed versionCode must be positive" }
        require(name.isNotBlank()) { "Installed versionName must not be blank" }
    }
}
