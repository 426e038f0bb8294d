/*
 * Draws a fixed translation option's name as a text label within a row scope; the option is set
 * once at construction.
 */
package com.welmevex.tv.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

import com.welmevex.tv.data.model.TranslationOption

private class TranslationOptionLabelOther(
    private val option: TranslationOption,
) {
    @Composable
    operator fun invoke(scope: RowScope) { Text(option.name) }
}
