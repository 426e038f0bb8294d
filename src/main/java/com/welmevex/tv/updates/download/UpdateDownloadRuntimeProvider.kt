package com.welmevex.tv.updates.download

/**
 * This has a single abstract method, so a lambda can supply the runtime.
 */
fun interface UpdateDownloadRuntimeProvider {
    fun getUpdateDownloadRuntime(): UpdateDownloadRuntime
}
