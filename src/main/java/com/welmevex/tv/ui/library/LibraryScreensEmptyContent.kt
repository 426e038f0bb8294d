/*
 * Composable with an empty body, so calling it emits no UI.
 */
package com.welmevex.tv.ui.library

import androidx.compose.runtime.Composable

@Composable
internal fun LibraryScreensEmptyContent() {
}
