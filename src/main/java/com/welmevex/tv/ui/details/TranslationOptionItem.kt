/*
 * Renders one translation option from a list as a secondary button in a lazy list, picking the
 * option by index. A click hands the option and the dialog's translation and quality states to
 * selectDialogTranslation. The button shows as active when the dialog's currently chosen
 * translation equals this option.
 */
package com.welmevex.tv.ui.details

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.material3.Text

import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.ui.common.KinSecondaryButton

private class TranslationOptionItem(
    private val items: List<TranslationOption>,
    private val dialogTranslationState: MutableState<TranslationOption?>,
    private val dialogQualityState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        val option = items[index]
        KinSecondaryButton(
            onClick = {
                selectDialogTranslation(
                    dialogTranslationState = dialogTranslationState,
                    dialogQualityState = dialogQualityState,
                    option = option,
                )
            },
            active = dialogTranslationState.value == option,
            label = { Text(option.name) },
        )
    }
}
