/*
 * One supported audio track located by group and track index, with its preference score.
 */
package com.welmevex.tv.ui.player

data class AudioCandidate(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String?,
    val language: String?,
    val score: Int
)
