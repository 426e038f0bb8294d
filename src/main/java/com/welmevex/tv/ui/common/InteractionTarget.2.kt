package com.welmevex.tv.ui.common

import com.welmevex.tv.ui.adaptive.AdaptiveLayout

/**
 * TV layouts get D-pad focus handling; all others get touch/pointer input.
 */
fun interactionTarget(layout: AdaptiveLayout): InteractionTarget =
    if (layout.isTv) InteractionTarget.TV_DPAD else InteractionTarget.TOUCH_POINTER
