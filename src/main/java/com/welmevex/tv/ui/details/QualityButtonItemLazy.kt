/*
 * Does the same as the TV list version, but for a standard Compose lazy list. The index picks a
 * quality from items, and the button is selected while it equals the dialog quality state.
 * Clicking runs QualityClickLazy, and the label comes from QualityLabelLazy.
 */
package com.welmevex.tv.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.ui.common.KinSecondaryButton
import kotlin.jvm.internal.Lambda

class QualityButtonItemLazy(
    private val items: List<Int>,
    private val dialogTranslations: List<TranslationOption>,
    private val dialogQualityDelegate: MutableState<Int>,
    private val dialogTranslationDelegate: MutableState<TranslationOption?>
) : Lambda<Unit>(4) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") lazyItemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val q = items[index]
        KinSecondaryButton(
            onClick = QualityClickLazy(q, dialogTranslations, dialogQualityDelegate, dialogTranslationDelegate),
            selected = dialogQualityDelegate.value == q,
        ) {
            QualityLabelLazy(q)(this)
        }
    }
}
