package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

/**
 * One shared top-level lambda; its RowScope receiver fits it into row-scoped content parameters.
 */
private val touchEpisodePickerBackLabel: @Composable RowScope.() -> Unit = { Text("Назад") }
