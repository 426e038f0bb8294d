package com.welmevex.tv.updates.download

import java.io.File

/**
 * The generation is part of the name, so each generation gets its own work name.
 */
internal fun updateDownloadWorkName(
    packageName: String,
    versionCode: Long,
    manifestDigest: String,
    generation: Long
): String = "welmevex-update-$packageName-$versionCode-$manifestDigest-g$generation"

internal fun updateDownloadCancellationWorkName(
    operationId: String,
    generation: Long
): String = "welmevex-update-cancel-$operationId-g$generation"

internal fun operationPartialFile(
    directory: File,
    operationId: String,
    generation: Long
): File = File(directory, "$operationId.g$generation.part")

internal fun operationVerifiedFile(
    directory: File,
    operationId: String,
    generation: Long
): File = File(directory, "$operationId.g$generation.verified.apk")

internal fun isOperationArtifactName(
    operationId: String,
    name: String
): Boolean {
    // Rejects any name with a directory part, so a recorded name cannot reach outside the
    // directory.
    if (File(name).name != name) return false
    // Accepts the id, an optional .gN suffix with no leading zero, then .part or .verified.apk.
    // Examples: "<id>.g2.part" and "<id>.verified.apk".
    val pattern = Regex(
        Regex.escape(operationId) +
            "(?:\\.g[1-9][0-9]*)?\\.(?:part|verified\\.apk)"
    )
    return pattern.matches(name)
}

internal fun deleteOperationArtifacts(
    directory: File,
    record: UpdateDownloadRecord
) {
    // Covers the current generation's names plus the names that carry no generation suffix.
    val names = linkedSetOf(
        operationPartialFile(
            directory,
            record.operationId,
            record.generation
        ).name,
        operationVerifiedFile(
            directory,
            record.operationId,
            record.generation
        ).name,
        "${record.operationId}.part",
        "${record.operationId}.verified.apk"
    )
    // The recorded privateFileName is deleted only when it matches this operation's artifact
    // pattern.
    record.privateFileName
        ?.takeIf {
            isOperationArtifactName(
                record.operationId,
                it
            )
        }
        ?.let(names::add)
    names.forEach { File(directory, it).delete() }
}

internal fun deleteOperationGenerationArtifacts(
    directory: File,
    operationId: String,
    generation: Long,
    recordedName: String? = null
) {
    val names = linkedSetOf(
        operationPartialFile(
            directory,
            operationId,
            generation
        ).name,
        operationVerifiedFile(
            directory,
            operationId,
            generation
        ).name
    )
    // Only generation 1 also clears the names without a generation suffix.
    if (generation == 1L) {
        names += "$operationId.part"
        names += "$operationId.verified.apk"
    }
    recordedName
        ?.takeIf(names::contains)
        ?.let(names::add)
    names.forEach { File(directory, it).delete() }
}
