/*
 * Provides the app-wide update configuration and download runtime, each built lazily on first
 * access and then reused.
 */
package com.welmevex.tv

import android.app.Application
import com.welmevex.tv.updates.UpdateConfiguration
import com.welmevex.tv.updates.UpdateRuntime
import com.welmevex.tv.updates.download.UpdateDownloadRuntime
import com.welmevex.tv.updates.download.UpdateDownloadRuntimeProvider

class WelmevexApplication : Application(), UpdateDownloadRuntimeProvider {
    val updateConfiguration: UpdateConfiguration by lazy {
        UpdateConfiguration.fromBuild()
    }

    override val updateDownloadRuntime: UpdateDownloadRuntime by lazy {
        // Throws IllegalStateException when updates are disabled. Kotlin's lazy does not cache
        // that exception, so each later access repeats the check.
        check(updateConfiguration.enabled) { "Update trust configuration is unavailable" }
        UpdateRuntime(this, updateConfiguration)
    }
}
