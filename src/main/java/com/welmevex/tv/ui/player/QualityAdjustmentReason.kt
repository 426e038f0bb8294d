/*
 * Declares the two quality adjustment reasons, INITIAL_POLICY and ABSENT_QUALITY.
 */
package com.welmevex.tv.ui.player

enum class QualityAdjustmentReason {
    INITIAL_POLICY,
    ABSENT_QUALITY,
}
