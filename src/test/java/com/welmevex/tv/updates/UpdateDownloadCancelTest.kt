/*
 * Robolectric test of the notification's cancel action for an update download. It initializes
 * WorkManager if needed, seeds a DOWNLOADING record for generation 1 together with a 1 000-byte
 * partial file, and sends the cancel intent explicitly to UpdateDownloadCancelReceiver. It then
 * polls the record store and the file against one shared 20-second deadline, running the main
 * looper each time. The run must end CANCELLED at generation 2 with its partial file deleted.
 */
package com.welmevex.tv.updates

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.welmevex.tv.updates.download.UpdateDownloadCancelReceiver
import com.welmevex.tv.updates.download.UpdateDownloadRecord
import com.welmevex.tv.updates.download.UpdateDownloadRecordStore
import com.welmevex.tv.updates.download.UpdateDownloadRepository
import com.welmevex.tv.updates.download.UpdateDownloadState
import com.welmevex.tv.updates.download.operationPartialFile
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateDownloadCancelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun notificationCancelActionTombstonesTheRunAndDeletesItsPartialFile() {
        // WorkManager can be initialized only once per process, and initialize throws if it is
        // called again, so the check guards later tests in the same JVM.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        }
        val directory = UpdateDownloadRepository.downloadDirectory(context)
        val store = UpdateDownloadRecordStore(directory)
        // The partial file for generation 1 holds 1 000 bytes, the same count the record gives as
        // downloadedBytes.
        val part = operationPartialFile(directory, OPERATION, 1).apply { writeBytes(ByteArray(1_000)) }
        store.create(
            UpdateDownloadRecord(
                OPERATION, 1, "com.example.app", 12, "cd".repeat(32), "e30=", UpdateDownloadState.DOWNLOADING,
                downloadedBytes = 1_000, strongEtag = "\"v1\"", privateFileName = part.name,
            ),
        )
        // The intent the download notification's "Отменить" action sends.
        context.sendBroadcast(
            Intent(UpdateDownloadCancelReceiver.ACTION_CANCEL)
                .setClass(context, UpdateDownloadCancelReceiver::class.java)
                .putExtra(UpdateDownloadCancelReceiver.EXTRA_OPERATION_ID, OPERATION)
                .putExtra(UpdateDownloadCancelReceiver.EXTRA_GENERATION, 1L),
        )
        // With Robolectric's paused main looper, the broadcast reaches the receiver only when the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 20_000
        // Cancellation finishes asynchronously, so this loop waits in 50 ms steps and runs the
        // main looper each time for any work posted to it.
        while (store.read(OPERATION)?.state != UpdateDownloadState.CANCELLED && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val record = store.read(OPERATION)!!
        assertEquals(UpdateDownloadState.CANCELLED, record.state)
        // Cancelling moves the record from generation 1 to generation 2.
        assertEquals(2L, record.generation)
        // Deletion of the file can finish after the state change; it shares the same 20-second
        // deadline.
        while (part.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(part.exists())
    }

    private companion object {
        const val OPERATION = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    }
}
