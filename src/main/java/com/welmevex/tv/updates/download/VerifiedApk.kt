/*
 * Holds the file and descriptive metadata of a downloaded APK. The constructor and the file are
 * internal, so other modules can read the metadata but cannot create instances or reach the file.
 */
package com.welmevex.tv.updates.download

import com.welmevex.tv.updates.security.UpdateChannel
import java.io.File

class VerifiedApk internal constructor(
    internal val privateFile: File,
    val channel: UpdateChannel,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val minSdk: Int,
    val abiSet: Set<String>,
    val signerCertificateSha256: String,
    val sizeBytes: Long,
    val sha256: String,
    val manifestDigest: String
)
