/*
 * Draws the brand logo in one of three variants and works out which variant and size fit a splash
 * screen. KinLogo hands the horizontal variant to a composable that places two images at fractions
 * of its constraints. Every other variant maps to a single drawable. splashLogoLayout prefers a
 * square stacked logo and falls back to a horizontal one when the stacked size would be under 200
 * dp.
 */
package com.welmevex.tv.ui.brand

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.welmevex.tv.R

/**
 * Draws the logo in the given variant. The horizontal variant is composed
 * from the mark and the wordmark; the others use a single drawable.
 */
@Composable
fun KinLogo(
    variant: KinLogoVariant,
    modifier: Modifier = Modifier,
    contentDescription: String? = null
) {
    // Returning early means the single-image path below draws only Mark and Stacked.
    if (variant == KinLogoVariant.Horizontal) {
        HorizontalKinLogo(modifier, contentDescription)
        return
    }
    Image(
        painter = painterResource(variant.drawableResource()),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

/**
 * Places the mark and the wordmark at fixed fractions of the available size.
 */
@Composable
private fun HorizontalKinLogo(
    modifier: Modifier,
    contentDescription: String?
) {
    // Offsets and sizes scale with both constraint axes, so the pair stretches with the box's
    // aspect ratio.
    BoxWithConstraints(modifier) {
        // The mark has a null description and the wordmark carries the caller's, so the logo is
        // announced once.
        Image(
            painter = painterResource(R.drawable.kin_logo_mark),
            contentDescription = null,
            modifier = Modifier
                .offset(maxWidth * 0.072f, maxHeight * 0.149f)
                .size(maxWidth * 0.209f, maxHeight * 0.642f),
            contentScale = ContentScale.Fit
        )
        Image(
            painter = painterResource(R.drawable.kin_wordmark),
            contentDescription = contentDescription,
            modifier = Modifier
                .offset(maxWidth * 0.34f, maxHeight * 0.306f)
                .size(maxWidth * 0.573f, maxHeight * 0.374f),
            contentScale = ContentScale.Fit
        )
    }
}

private fun KinLogoVariant.drawableResource(): Int = when (this) {
    KinLogoVariant.Mark -> R.drawable.kin_logo_mark
    KinLogoVariant.Horizontal -> R.drawable.kin_logo_horizontal
    KinLogoVariant.Stacked -> R.drawable.kin_logo_stacked
}

data class SplashLogoLayout(
    val variant: KinLogoVariant,
    val width: Dp,
    val height: Dp
)

/**
 * For 1280×720 dp, the target width is 1049.6, the budget is 500 and the stacked size is 420,
 * which gives Stacked at 420×420. For 400×300 dp, the stacked size is 80, under the minimum, so
 * the horizontal height is min(80, 103.6, 54) = 54 and the width is 171.
 */
fun splashLogoLayout(maxWidth: Dp, maxHeight: Dp): SplashLogoLayout {
    val targetWidth = maxWidth * SPLASH_LOGO_WIDTH_FRACTION
    /**
     * The clamp turns a height below 220 dp into a zero budget instead of a negative size.
     */
    val verticalBudget = (maxHeight - SPLASH_RESERVED_CONTENT_HEIGHT).coerceAtLeast(0.dp)
    val stackedSize = minOf(targetWidth, verticalBudget, MAX_STACKED_LOGO_SIZE)
    if (stackedSize >= MIN_STACKED_LOGO_SIZE) {
        return SplashLogoLayout(KinLogoVariant.Stacked, stackedSize, stackedSize)
    }

    /**
     * The height is capped by the fixed maximum, by the target width divided by the aspect ratio,
     * and by a fraction of the screen height.
     */
    val horizontalHeight = minOf(
        MAX_HORIZONTAL_LOGO_HEIGHT,
        targetWidth / HORIZONTAL_LOGO_ASPECT_RATIO,
        maxHeight * SPLASH_HORIZONTAL_HEIGHT_FRACTION
    )
    /**
     * The width is derived from the chosen height, so the horizontal logo keeps its aspect ratio.
     */
    return SplashLogoLayout(
        variant = KinLogoVariant.Horizontal,
        width = HORIZONTAL_LOGO_ASPECT_RATIO * horizontalHeight,
        height = horizontalHeight
    )
}

/**
 * This height is subtracted from maxHeight before the stacked logo is sized.
 */
private val SPLASH_RESERVED_CONTENT_HEIGHT = 220.dp
private val MAX_STACKED_LOGO_SIZE = 420.dp
private val MIN_STACKED_LOGO_SIZE = 200.dp
private val MAX_HORIZONTAL_LOGO_HEIGHT = 80.dp
private const val HORIZONTAL_LOGO_ASPECT_RATIO = 3.1666667f
private const val SPLASH_LOGO_WIDTH_FRACTION = 0.82f
private const val SPLASH_HORIZONTAL_HEIGHT_FRACTION = 0.18f
