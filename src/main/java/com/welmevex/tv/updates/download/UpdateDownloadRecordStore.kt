/*
 * Stores each update download record as one JSON file named by its operation id under "records",
 * and keeps lock files under "locks". Reads return null when a file is missing, too large or
 * unparsable. Every write goes through writeAtomic, which syncs a temporary file and then moves it
 * over the record file. update and updateCancellable hold a per-record file lock while they reread
 * the record, compare its generation, apply the transform and write the result.
 * withPackageVersionLock gives callers one lock for each package and version pair, across all
 * records.
 */
package com.welmevex.tv.updates.download

import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateDownloadRecordStore(private val directory: File) {
    private val recordsDirectory = File(directory, "records")
    private val locksDirectory = File(directory, "locks")
    private val gson = Gson()

    /**
     * Both subdirectories must already exist or be creatable; otherwise require throws
     * IllegalArgumentException and the store cannot be constructed.
     */
    init {
        require(recordsDirectory.mkdirs() || recordsDirectory.isDirectory)
        require(locksDirectory.mkdirs() || locksDirectory.isDirectory)
    }

    fun read(
        operationId: String
    ): UpdateDownloadRecord? {
        // recordFile validates the id outside runCatching, so a malformed id throws instead of
        // returning null.
        val file = recordFile(operationId)
        if (!file.isFile ||
            file.length() > MAX_RECORD_BYTES
        ) {
            return null
        }
        return runCatching {
            file.reader().use {
                gson.fromJson(
                    it,
                    UpdateDownloadRecord::class.java
                )
            }
        }.getOrNull()
    }

    /**
     * Files are returned in listFiles order, with no sorting; a null listing becomes an empty
     * list. The "json" filter skips the ".tmp" files that writeAtomic leaves behind mid-write.
     */
    fun readAll(): List<UpdateDownloadRecord> {
        return recordsDirectory
            .listFiles()
            .orEmpty()
            .asSequence()
            .filter {
                it.isFile &&
                    it.extension == "json" &&
                    it.length() <= MAX_RECORD_BYTES
            }
            .mapNotNull { file ->
                runCatching {
                    file.reader().use {
                        gson.fromJson(
                            it,
                            UpdateDownloadRecord::class.java
                        )
                    }
                }.getOrNull()
            }
            .toList()
    }

    fun create(record: UpdateDownloadRecord) {
        // Duplicates are refused by reading first; the repository calls create while holding
        // withPackageVersionLock.
        require(read(record.operationId) == null) {
            "Operation record already exists"
        }
        writeAtomic(record)
    }

    /**
     * This is an optimistic check: if the stored generation differs (expected 3, stored 4), it
     * returns null and writes nothing. The transform chooses the next generation itself, and it
     * must keep the same operationId.
     */
    fun update(
        operationId: String,
        expectedGeneration: Long,
        transform: (UpdateDownloadRecord) -> UpdateDownloadRecord
    ): UpdateDownloadRecord? = withRecordLock(operationId) {
        val current = read(operationId) ?: return@withRecordLock null
        if (current.generation != expectedGeneration) return@withRecordLock null
        val next = transform(current)
        require(next.operationId == current.operationId)
        writeAtomic(next)
        next
    }

    /** Suspending variant of [update]; the record is read and written on the IO dispatcher. */
    suspend fun updateCancellable(
        operationId: String,
        expectedGeneration: Long,
        transform: (UpdateDownloadRecord) -> UpdateDownloadRecord
    ): UpdateDownloadRecord? = UpdateDownloadFileLock.withLock(recordLockFile(operationId)) {
        // The file lock is taken before the switch to the IO dispatcher, so it is held across the
        // dispatch.
        withContext(Dispatchers.IO) {
            val current = read(operationId) ?: return@withContext null
            if (current.generation != expectedGeneration) return@withContext null
            val next = transform(current)
            require(next.operationId == current.operationId)
            writeAtomic(next)
            next
        }
    }

    fun withPackageVersionLock(
        packageName: String,
        versionCode: Long,
        block: () -> Unit
    ) {
        // The newline separates package and version, and hashing turns any package name into a
        // fixed 64-character lock file name.
        val key = "$packageName\n$versionCode"
        withFileLock(
            File(
                locksDirectory,
                "${key.sha256()}.lock"
            ),
            block
        )
    }

    private fun <T> withRecordLock(
        operationId: String,
        block: () -> T
    ): T = UpdateDownloadFileLock.withLockBlocking(recordLockFile(operationId), block)

    private fun <T> withFileLock(
        file: File,
        block: () -> T
    ): T = UpdateDownloadFileLock.withLockBlocking(file, block)

    private fun recordLockFile(operationId: String) =
        File(locksDirectory, "record-${operationId.sha256()}.lock")

    /** Writes and syncs a temporary file, then moves it over the record file. */
    internal fun writeAtomic(record: UpdateDownloadRecord) {
        val encoded = gson.toJson(record)
        val bytes = encoded.toByteArray(Charsets.UTF_8)
        // This matches the read limit, so any record that was written can be read back.
        require(bytes.size <= MAX_RECORD_BYTES) { "Update operation record exceeds size limit" }
        val destination = recordFile(record.operationId)
        val temporary = File(recordsDirectory, "${record.operationId}.tmp")
        temporary.outputStream().use { output ->
            output.write(bytes)
            // The bytes are synced before the move, so the renamed file already holds the full
            // content.
            output.fd.sync()
        }
        try {
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (e: Exception) {
            // This fallback runs when the atomic move throws. If the plain rename also fails, the
            // temporary file is removed and an IllegalStateException is raised.
            if (!temporary.renameTo(destination)) {
                temporary.delete()
                error("Could not atomically store update operation state")
            }
        }
    }

    private fun recordFile(operationId: String): File {
        // The id must be 36 characters of lowercase hex digits and hyphens, the shape of
        // UUID.randomUUID().toString(), so it cannot form a path.
        require(OPERATION_ID.matches(operationId)) { "Invalid update operation id" }
        return File(recordsDirectory, "$operationId.json")
    }

    /**
     * Produces lowercase hex, two characters per byte, for 64 characters in all.
     */
    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") {
                "%02x".format(it)
            }

    private companion object {
        val OPERATION_ID =
            Regex("[0-9a-f-]{36}")
        /**
         * The limit is 196608 bytes.
         */
        const val MAX_RECORD_BYTES = 192 * 1024
    }
}
