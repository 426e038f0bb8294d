/*
 * Result of one focus window: Settled stops retrying, Retry asks for another.
 */
package com.welmevex.tv.ui.details

internal enum class FocusWindow {
    Settled,
    Retry,
}
