/*
 * Wraps one translation option as a no-argument callback that, when invoked, passes it along with
 * the dialog's translation and quality states to selectDialogTranslation.
 */
package com.welmevex.tv.ui.details

import androidx.compose.runtime.MutableState

import com.welmevex.tv.data.model.TranslationOption

private class SelectTranslationOtherAction(
    private val option: TranslationOption,
    private val dialogTranslationState: MutableState<TranslationOption?>,
    private val dialogQualityState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        selectDialogTranslation(
            dialogTranslationState = dialogTranslationState,
            dialogQualityState = dialogQualityState,
            option = option,
        )
    }
}
