/*
 * Holds theme animation durations in milliseconds as Int defaults.
 */
package com.welmevex.tv.ui.theme

data class KinMotion(
    val focusMs: Int = 120,
    val railMs: Int = 220,
    val backdropMs: Int = 380,
    val skeletonMs: Int = 800,
    val rotationMs: Int = 1_200,
)
