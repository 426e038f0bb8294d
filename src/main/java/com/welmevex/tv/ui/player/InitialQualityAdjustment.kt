/*
 * Describes a drop from the requested height to the selected one, with its reason and message.
 */
package com.welmevex.tv.ui.player

internal data class InitialQualityAdjustment(
    val requestedHeight: Int,
    val selectedHeight: Int,
    val reason: QualityAdjustmentReason,
    val message: String
)
