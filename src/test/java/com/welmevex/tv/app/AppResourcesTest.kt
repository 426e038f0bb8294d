/*
 * Pins the resource id of the watch string: that id must still load the button's text and must
 * equal the generated R.string.watch, so renumbered resources fail this test.
 */
package com.welmevex.tv.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun stringsLoadByTheirPinnedIds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // 0x7f0e009d is R.string.watch in the first commit's R.java
        assertEquals("Смотреть", context.getString(0x7f0e009d))
        assertEquals(0x7f0e009d, com.welmevex.tv.R.string.watch)
    }
}
