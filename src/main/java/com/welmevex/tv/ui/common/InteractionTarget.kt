package com.welmevex.tv.ui.common

/** D-pad focus navigation vs touch/pointer interaction. */
enum class InteractionTarget {
    TV_DPAD,
    TOUCH_POINTER,
}
