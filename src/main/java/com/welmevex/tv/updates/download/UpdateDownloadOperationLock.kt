/*
 * Turns an operation id into a lock file inside a locks subdirectory and hands the locking itself
 * to UpdateDownloadFileLock, in suspend or blocking form. Both forms build the same path for one
 * id, so they contend on the same file.
 */
package com.welmevex.tv.updates.download

import java.io.File
import kotlin.text.Regex

/** Lock guarding one operation's artifacts through a per-operation lock file. */
object UpdateDownloadOperationLock {
    private val operationIdPattern = Regex("[0-9a-f-]{36}")

    suspend fun <T> withLock(directory: File, operationId: String, block: suspend () -> T): T =
        UpdateDownloadFileLock.withLock(lockFile(directory, operationId), block)

    fun <T> withLockBlocking(directory: File, operationId: String, block: () -> T): T =
        UpdateDownloadFileLock.withLockBlocking(lockFile(directory, operationId), block)

    private fun lockFile(directory: File, operationId: String): File {
        // Only 36-character strings of lowercase hex digits and hyphens pass, so the id cannot put
        // slashes or dots into the file name.
        require(operationIdPattern.matches(operationId)) { "Invalid update operation id" }
        return File(File(directory, "locks"), "artifact-$operationId.lock")
    }
}
