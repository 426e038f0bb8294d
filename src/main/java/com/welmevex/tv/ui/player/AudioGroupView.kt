/*
 * Describes one audio group as parallel per-track lists of support flags, labels and languages.
 */
package com.welmevex.tv.ui.player

data class AudioGroupView(
    val groupIndex: Int,
    val supported: List<Boolean>,
    val labels: List<String?>,
    val languages: List<String?>
)
