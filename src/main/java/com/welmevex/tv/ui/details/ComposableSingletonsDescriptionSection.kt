/*
 * Two prebuilt button bodies, one labelled "Подробнее" and one "Закрыть", each a lambda that
 * ignores its RowScope and draws only text.
 */
package com.welmevex.tv.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text

@OptIn(ExperimentalTvMaterial3Api::class)
internal val moreButtonContent: @Composable (RowScope) -> Unit = @Composable { _: RowScope -> Text(text = "Подробнее") }

/**
 * Both labels are literal strings, not string resources, so they do not follow the device locale.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
internal val closeButtonContent: @Composable (RowScope) -> Unit = @Composable { _: RowScope -> Text(text = "Закрыть") }
