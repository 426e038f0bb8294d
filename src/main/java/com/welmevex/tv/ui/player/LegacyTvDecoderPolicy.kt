/*
 * Returns true only for television devices at API levels 1 through 28 inclusive.
 */
package com.welmevex.tv.ui.player

internal fun needsLegacyTvDecoderHandoff(isTelevision: Boolean, apiLevel: Int): Boolean =
    isTelevision && apiLevel in 1..28
