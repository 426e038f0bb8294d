package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.welmevex.tv.R

/**
 * Labels are top-level vals, so every caller reuses one lambda instance; stringResource resolves
 * text during composition.
 */
private val touchPlayerBackLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back)) }

private val touchPlayerEpisodesLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.player_episodes)) }

/**
 * Unlike the two above, this label and the next show fixed literals.
 */
private val touchPlayerNextEpisodeLabel: @Composable RowScope.() -> Unit = { Text("Следующая серия") }

private val touchPlayerParametersLabel: @Composable RowScope.() -> Unit = { Text("Параметры") }
