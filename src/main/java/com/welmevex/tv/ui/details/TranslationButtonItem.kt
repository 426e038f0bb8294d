/*
 * Renders one translation button per index of a Compose lazy list. The index picks an option from
 * items. The button is selected while the dialog translation state equals that option, and
 * clicking runs a TranslationSelect bound to the option and both dialog states.
 */
package com.welmevex.tv.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.tv.material3.Text
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.ui.common.KinSecondaryButton
import kotlin.jvm.internal.Lambda

class TranslationButtonItem(
    private val items: List<TranslationOption>,
    private val dialogTranslationDelegate: MutableState<TranslationOption?>,
    private val dialogQualityDelegate: MutableState<Int>
) : Lambda<Unit>(4) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") lazyItemScope: LazyItemScope, index: Int) {
        val option = items[index]
        // Keyed on option, so the same click object is kept across recompositions and a new one is
        // made only when the option changes.
        val onClick = remember(option) {
            TranslationSelect(option, dialogTranslationDelegate, dialogQualityDelegate)
        }
        KinSecondaryButton(
            onClick = onClick,
            selected = dialogTranslationDelegate.value == option,
        ) {
            Text(
                text = listOfNotNull(option.language, option.lineupTitle, option.voiceoverType).joinToString(" • "),
                maxLines = 2
            )
        }
    }
}
