/*
 * Immutable state for the update screen; the defaults describe an idle screen with an empty
 * status, no offer or download record, and every action disabled.
 */
package com.welmevex.tv.updates

import com.welmevex.tv.updates.download.UpdateDownloadRecord
import com.welmevex.tv.updates.security.UpdateManifest

data class UpdateUiSnapshot(
    val status: String = "",
    val busy: Boolean = false,
    val available: UpdateManifest? = null,
    val totalBytes: Long? = null,
    val record: UpdateDownloadRecord? = null,
    val installPending: Boolean = false,
    val canContinueInstall: Boolean = false,
    val canDownload: Boolean = false,
    val canInstall: Boolean = false,
)
