/*
 * Pairs a KinLogoVariant with the width and height to draw it at.
 */
package com.welmevex.tv.ui.brand

import androidx.compose.ui.unit.Dp

data class SplashLogoLayout(val variant: KinLogoVariant, val width: Dp, val height: Dp)
