/*
 * Returns its input, so first() stops at the first true focus value.
 */
package com.welmevex.tv.ui.common

internal suspend fun windowFocusPassThrough(focused: Boolean): Boolean = focused
