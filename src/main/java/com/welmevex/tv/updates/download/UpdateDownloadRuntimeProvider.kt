package com.welmevex.tv.updates.download

/**
 * Implemented by the application, which hands the update download runtime to workers and receivers.
 */
interface UpdateDownloadRuntimeProvider {
    val updateDownloadRuntime: UpdateDownloadRuntime
}
