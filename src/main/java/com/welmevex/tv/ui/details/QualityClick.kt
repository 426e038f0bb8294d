/*
 * Binds one quality value to the dialog's translations and both dialog states. Each call of the
 * resulting no-argument action passes them all to selectDialogQuality.
 */
package com.welmevex.tv.ui.details

import androidx.compose.runtime.MutableState
import com.welmevex.tv.data.model.TranslationOption
import kotlin.jvm.internal.Lambda

internal class QualityClick(
    private val q: Int,
    private val dialogTranslations: List<TranslationOption>,
    private val dialogQualityDelegate: MutableState<Int>,
    private val dialogTranslationDelegate: MutableState<TranslationOption?>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() { selectDialogQuality(dialogTranslations, dialogQualityDelegate, dialogTranslationDelegate, q) }
}
