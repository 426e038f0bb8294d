/*
 * Maps an adaptive layout's isTv flag to D-pad or touch interaction.
 */
package com.welmevex.tv.ui.common

import com.welmevex.tv.ui.adaptive.AdaptiveLayout

/** D-pad focus navigation vs touch/pointer interaction. */
enum class InteractionTarget {
    TV_DPAD,
    TOUCH_POINTER,
}

/**
 * Any non-TV layout counts as touch.
 */
fun interactionTarget(layout: AdaptiveLayout): InteractionTarget =
    if (layout.isTv) InteractionTarget.TV_DPAD else InteractionTarget.TOUCH_POINTER

/**
 * Both functions compile to the same JVM signature, so one is renamed.
 */
@JvmName("interactionTargetOf")
fun AdaptiveLayout.interactionTarget(): InteractionTarget = interactionTarget(this)
