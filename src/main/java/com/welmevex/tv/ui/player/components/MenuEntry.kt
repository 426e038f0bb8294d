/*
 * A menu row's text, selection flag and action to run when chosen.
 */
package com.welmevex.tv.ui.player.components

private data class MenuEntry(
    val label: String,
    val selected: Boolean,
    val onSelect: () -> Unit
)
