/*
 * Checks how resolveAdaptiveLayout chooses the navigation style.
 */
package com.welmevex.tv.ui.adaptive

import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdaptiveLayoutTest {
    private fun touch(width: Float) =
        resolveAdaptiveLayout(maxWidth = width.dp, isTelevision = false, hasTouchscreen = true, isTouch = true)

    @Test
    fun touchNavigationFollowsWidthBreakpoints() {
        // Touch breakpoints: below 600 dp a bottom bar, from 600 dp (inclusive) up to 840 dp a
        // touch rail, and from 840 dp an expanded rail.
        assertEquals(NavigationStyle.BOTTOM_BAR, touch(599.9f).navigationStyle)
        assertEquals(NavigationStyle.TOUCH_RAIL, touch(600f).navigationStyle)
        assertEquals(NavigationStyle.TOUCH_RAIL, touch(839f).navigationStyle)
        assertEquals(NavigationStyle.EXPANDED_RAIL, touch(840f).navigationStyle)
        assertTrue(touch(400f).isTouch)
    }

    @Test
    fun televisionGetsTvRailAtAnyWidth() {
        // Television wins over width: even a 400 dp window, classed COMPACT, gets the TV rail and
        // is not touch.
        val tv = resolveAdaptiveLayout(maxWidth = 400.dp, isTelevision = true, hasTouchscreen = false, isTouch = false)
        assertTrue(tv.isTv)
        assertFalse(tv.isTouch)
        assertEquals(WindowClass.COMPACT, tv.windowClass)
        assertEquals(NavigationStyle.TV_RAIL, tv.navigationStyle)
    }
}
