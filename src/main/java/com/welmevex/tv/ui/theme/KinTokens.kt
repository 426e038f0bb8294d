package com.welmevex.tv.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Token values that do not depend on resources, for code outside composition (e.g. CardGeometry).
 */
object KinTokens {
    val radii = KinRadii()
    val focus = KinFocus()
}

/** The palette comes from resources, so there is no default: read it only inside [Kin4ikTheme]. */
val LocalKinPalette = staticCompositionLocalOf<KinPalette> { error("KinPalette is provided by Kin4ikTheme") }
val LocalKinDimensions = staticCompositionLocalOf { KinDimensions() }
val LocalKinRadii = staticCompositionLocalOf { KinTokens.radii }
val LocalKinFocus = staticCompositionLocalOf { KinTokens.focus }
val LocalKinMotion = staticCompositionLocalOf { KinMotion() }
val LocalReduceMotion = staticCompositionLocalOf { false }
