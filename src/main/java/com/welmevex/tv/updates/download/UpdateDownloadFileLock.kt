/*
 * Serializes work on an update download file across threads and coroutines in this process and
 * across processes. Each absolute path maps to a one-permit Semaphore in processLocks; a caller
 * first takes that permit, then opens the file (creating it if needed) and takes an exclusive OS
 * lock on its channel. Handle owns all three and gives them back in reverse order. The suspend
 * path polls both steps every 15 ms so it stays cancellable, while the blocking path waits until
 * both are granted.
 */
package com.welmevex.tv.updates.download

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object UpdateDownloadFileLock {
    private class Handle(
        private val channel: FileChannel,
        private val fileLock: FileLock,
        private val semaphore: Semaphore,
    ) {
        /**
         * Nested finally blocks make sure the channel is closed and the permit returned even if
         * releasing the lock throws.
         */
        fun close() {
            try {
                if (fileLock.isValid) fileLock.release()
            } finally {
                try {
                    channel.close()
                } finally {
                    semaphore.release()
                }
            }
        }
    }

    suspend fun <T> withLock(file: File, block: suspend () -> T): T {
        val handle = acquire(file)
        return try {
            // Checks for cancellation that arrived during acquisition before block runs; the
            // finally still releases the handle.
            currentCoroutineContext().ensureActive()
            block()
        } finally {
            // NonCancellable lets cleanup run in a cancelled coroutine; without it withContext
            // would throw at once and leave the permit and lock held.
            withContext(NonCancellable + Dispatchers.IO) { handle.close() }
        }
    }

    /**
     * Runs [block] while holding the file lock, blocking the calling thread until it is acquired.
     */
    fun <T> withLockBlocking(file: File, block: () -> T): T {
        val handle = acquireBlocking(file)
        return try {
            block()
        } finally {
            handle.close()
        }
    }

    private suspend fun acquire(file: File): Handle {
        // Different File objects for the same path share one permit; entries are never removed
        // from the map.
        val semaphore = processLocks.computeIfAbsent(file.absolutePath) { Semaphore(1) }
        // Poll for the in-process permit so the coroutine stays cancellable.
        while (!semaphore.tryAcquire()) {
            currentCoroutineContext().ensureActive()
            delay(15)
        }

        var channel: FileChannel? = null
        var lock: FileLock? = null
        return try {
            val parent = requireNotNull(file.parentFile)
            withContext(NonCancellable + Dispatchers.IO) {
                // mkdirs returns false when the directory already exists, so isDirectory covers
                // that case.
                require(parent.mkdirs() || parent.isDirectory) { "Could not create lock directory" }
                channel = FileChannel.open(
                    file.toPath(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                )
            }
            val openedChannel = requireNotNull(channel)

            while (lock == null) {
                currentCoroutineContext().ensureActive()
                lock = withContext(NonCancellable + Dispatchers.IO) {
                    try {
                        openedChannel.tryLock()
                    } catch (_: OverlappingFileLockException) {
                        null
                    }
                }
                if (lock == null) delay(15)
            }
            Handle(requireNotNull(channel), requireNotNull(lock), semaphore)
        } catch (throwable: Throwable) {
            // On any failure, including cancellation while polling, this undoes whatever was
            // acquired so far and rethrows.
            val openedLock = lock
            val openedChannel = channel
            withContext(NonCancellable + Dispatchers.IO) {
                try {
                    if (openedLock?.isValid == true) openedLock.release()
                } finally {
                    try {
                        openedChannel?.close()
                    } finally {
                        semaphore.release()
                    }
                }
            }
            throw throwable
        }
    }

    private fun acquireBlocking(file: File): Handle {
        val parent = requireNotNull(file.parentFile)
        require(parent.mkdirs() || parent.isDirectory) { "Could not create lock directory" }

        val semaphore = processLocks.computeIfAbsent(file.absolutePath) { Semaphore(1) }
        // Thread interrupts do not end this wait.
        semaphore.acquireUninterruptibly()
        return try {
            val channel = FileChannel.open(
                file.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
            try {
                // Blocks the thread until no other process holds the lock.
                val lock = channel.lock()
                Handle(channel, lock, semaphore)
            } catch (throwable: Throwable) {
                channel.close()
                throw throwable
            }
        } catch (throwable: Throwable) {
            // The permit goes back only on failure; on success the returned Handle owns it.
            semaphore.release()
            throw throwable
        }
    }

    private val processLocks = ConcurrentHashMap<String, Semaphore>()
}
