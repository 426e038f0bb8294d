/*
 * Draws the app's loading visuals for TV with Compose: a turning, pulsing gradient ring with a
 * label, a placeholder movie card whose fill fades in and out, and a full-screen splash that
 * stacks the logo, a greeting and that ring. Each piece reads colors, a reduce-motion flag and
 * motion timings from Kin4ikTheme. When reduce-motion is set, the ring stands still at scale 1 and
 * the card keeps a fixed alpha. The public ring function only works out rotation and pulse values
 * and passes them to one private layout function, so the still and animated paths draw the same
 * tree.
 */
package com.welmevex.tv.ui.common

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.R
import com.welmevex.tv.ui.brand.KinLogo
import com.welmevex.tv.ui.brand.splashLogoLayout
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.theme.effectiveDurationMillis

/** Фирменный индикатор загрузки: кольцо с градиентом, вращением и пульсацией. */
@Composable
fun Kin4ikLoadingIndicator(
    message: String = "Загрузка…",
    modifier: Modifier = Modifier,
    text: String = message,
    contentDescription: String? = null,
) {
    // Callers name the label message or text; a content description replaces it for screen readers.
    val described = if (contentDescription == null) modifier else modifier.semantics(mergeDescendants = true) {
        this.contentDescription = contentDescription
    }
    val colors = Kin4ikTheme.colors
    val reduceMotion = Kin4ikTheme.reduceMotion
    val motion = Kin4ikTheme.motion
    // Branching before the transition is created means no infinite transition is built while
    // reduce-motion is on; the early return keeps the animated calls below from being composed.
    if (reduceMotion) {
        // Без анимации: неподвижное кольцо в обычном масштабе.
        LoadingContent(
            message = text,
            modifier = described,
            ringBrush = Brush.sweepGradient(
                listOf(colors.brand, colors.focusAccent, colors.outline, colors.brand),
            ),
            rotation = 0f,
            pulse = 1f,
        )
        return
    }
    val transition = rememberInfiniteTransition(label = "kinLoader")
    // Rotation runs from 0 to 360 degrees and restarts, so each cycle ends where the next begins
    // and the jump cannot be seen; the easing makes each turn speed up and slow down rather than
    // spin at an even rate.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(effectiveDurationMillis(motion.rotationMs, false), easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "rotation",
    )
    // Pulse runs 0.92 to 1.04 and back, so the 54 dp box swings between about 49.7 dp and 56.2 dp.
    // Both values come from one transition but have separate durations, so they drift in and out
    // of phase.
    val pulse by transition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(effectiveDurationMillis(motion.skeletonMs, false), easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    LoadingContent(
        message = text,
        modifier = described,
        ringBrush = Brush.sweepGradient(
            listOf(colors.brand, colors.focusAccent, colors.outline, colors.brand),
        ),
        rotation = rotation,
        pulse = pulse,
    )
}

/**
 * Puts the ring above the label inside 24 dp of padding; rotation and pulse arrive as plain
 * numbers, so the caller decides whether they change over time.
 */
@Composable
private fun LoadingContent(
    message: String,
    modifier: Modifier,
    ringBrush: Brush,
    rotation: Float,
    pulse: Float,
) {
    val colors = Kin4ikTheme.colors

    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The scale is applied at draw time, after layout, so pulsing grows the ring and dot
        // visually without moving the spacer or label below them.
        Box(
            modifier = Modifier
                .size(54.dp)
                .scale(pulse),
            contentAlignment = Alignment.Center,
        ) {
            // Only this layer rotates. The gradient begins and ends on the brand color, so the
            // sweep has no visible seam, and turning it makes the color band seem to travel around
            // the circle.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .rotate(rotation)
                    .border(width = 3.dp, brush = ringBrush, shape = CircleShape),
            )
            // The dot is centered and not rotated, so it stays as a fixed hub inside the turning
            // ring.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .background(color = colors.focusAccent, shape = CircleShape),
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = message,
            color = colors.textSecondary,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.sp,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Скелетон-карточка с мягким shimmer. */
@Composable
fun ShimmerMovieCard(modifier: Modifier = Modifier) {
    val colors = Kin4ikTheme.colors
    val reduceMotion = Kin4ikTheme.reduceMotion
    val motion = Kin4ikTheme.motion
    // Here pulse is an alpha, not a scale: it swings between 0.15 and 0.35, or holds at 0.22 when
    // motion is reduced.
    val pulse = if (reduceMotion) {
        0.22f
    } else {
        rememberInfiniteTransition(label = "cardShimmer").animateFloat(
            initialValue = 0.15f,
            targetValue = 0.35f,
            animationSpec = infiniteRepeatable(
                animation = tween(effectiveDurationMillis(motion.skeletonMs, false), easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "alpha",
        ).value
    }
    // The skeleton takes its size from CardGeometry and its outline from cardCornerShape; clipping
    // before the background makes the surface fill follow the rounded corners.
    Box(
        modifier = modifier
            .width(CardGeometry.width)
            .height(CardGeometry.height)
            .clip(cardCornerShape)
            .background(colors.surface)
            .border(1.dp, colors.outline, cardCornerShape),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            // The poster block rounds only its top corners, using the same radius as the card, so
            // its top edge lines up with the card's outline.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(CardGeometry.posterHeight)
                    .clip(
                        RoundedCornerShape(
                            topStart = CardGeometry.cornerRadius,
                            topEnd = CardGeometry.cornerRadius,
                        ),
                    )
                    .background(colors.surfaceElevated.copy(alpha = pulse)),
            )
            Spacer(Modifier.height(10.dp))
            // This bar and the one below stand in for a title and a subtitle line, and each leaves
            // 10 dp of inset on both sides.
            Box(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth(0.8f)
                    .height(14.dp)
                    .background(colors.textPrimary.copy(alpha = pulse), RoundedCornerShape(4.dp)),
            )
            Spacer(Modifier.height(6.dp))
            // The second bar uses 70% of the pulse alpha, for example 0.35 × 0.7 = 0.245 at the
            // peak, so it always looks fainter than the title bar.
            Box(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth(0.45f)
                    .height(11.dp)
                    .background(colors.textPrimary.copy(alpha = pulse * 0.7f), RoundedCornerShape(3.dp)),
            )
        }
    }
}

/** Брендированный экран загрузки с логотипом, приветствием и индикатором. */
@Composable
fun Kin4ikSplashScreen(modifier: Modifier = Modifier) {
    val colors = Kin4ikTheme.colors
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        contentAlignment = Alignment.Center,
    ) {
        // splashLogoLayout gets the measured maximum width and height and supplies the logo
        // variant and size, so the logo fits the space it is drawn in.
        val logoLayout = splashLogoLayout(maxWidth, maxHeight)
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            KinLogo(
                variant = logoLayout.variant,
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.size(logoLayout.width, logoLayout.height),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.greeting),
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
            // Reuses the same loading ring with a localized connecting message, so the splash also
            // follows the reduce-motion setting.
            Kin4ikLoadingIndicator(message = stringResource(R.string.connecting_catalog))
        }
    }
}
