/*
 * Turns one quality value into button text for the standard lazy list. A value such as 720 shows
 * as "720p", and only 0 uses the localized player_quality_auto string.
 */
package com.welmevex.tv.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.welmevex.tv.R
import kotlin.jvm.internal.Lambda

internal class QualityLabelLazy(
    private val q: Int
) : Lambda<Unit>(3) {
    // A quality of 0 stands for automatic selection.
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") rowScope: RowScope) {
        Text(if (q == 0) stringResource(R.string.player_quality_auto) else "${q}p")
    }
}
