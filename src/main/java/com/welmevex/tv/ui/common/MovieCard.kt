/*
 * Renders a fixed-width movie poster card with an optional rating badge, watched badge, playback
 * progress bar, release year and subtitle, and picks either a TV focus card or a plain clickable
 * box as its container. The title is split once per title into a display name and a four-digit
 * year. Both containers draw the same content lambda and are wired to one interaction source, so
 * focus and press state come from whichever container handles input. KinPosterPlaceholder fills
 * the poster area while the image loads, when it fails, or when the movie has no poster URL.
 */
package com.welmevex.tv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults

import coil.compose.SubcomposeAsyncImage

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * Draws a card for one movie and calls onClick on activation. Each optional parameter adds one
 * overlay or text line: rating goes to RatingBadge, a positive playbackProgress draws a bar,
 * completed adds a badge, and a non-blank subtitle adds a line of text and extra height.
 */
@Composable
fun MovieCard(
    movie: Movie,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    rating: Double? = null,
    playbackProgress: Float? = null,
    subtitle: String? = null,
    completed: Boolean = false,
) {
    // Finds the first four-digit number in parentheses, together with any whitespace before it,
    // and recomputes only when the title changes. For example, "Heat (1995)" matches " (1995)";
    // "Heat" with no parenthesized year gives null.
    val titleWithYear = remember(movie.title) {
        val regex = "\\s*\\((\\d{4})\\)".toRegex()
        regex.find(movie.title)
    }
    // Cuts the matched range out of the title and trims it, so "Heat (1995)" becomes "Heat". A
    // title that is only "(2001)" leaves an empty display name. With no match, the full title is
    // kept.
    val cleanTitle = remember(titleWithYear, movie.title) {
        titleWithYear?.let {
            movie.title.removeRange(it.range).trim()
        } ?: movie.title
    }
    // Group 1 holds the digits, so the example gives "1995". It stays null when nothing matched,
    // and then the year line is not drawn.
    val year = titleWithYear?.groupValues?.getOrNull(1)
    // The extra 24 dp leaves room for the subtitle line, which is drawn under the same non-blank
    // check further down. The two conditions must stay in step, or the text will be clipped or a
    // gap will be left.
    val cardHeight = CardGeometry.height + if (subtitle.isNullOrBlank()) 0.dp else 24.dp

    val colors = Kin4ikTheme.colors
    val reduceMotion = Kin4ikTheme.reduceMotion
    // The card keeps one source across recompositions, and it is passed to whichever container is
    // used. isFocused is read only by the TV card, and isPressed only by the clickable box.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isPressed by interactionSource.collectIsPressedAsState()

    // The content is defined once so both containers draw the same layout: a poster area of fixed
    // height, then a text column.
    val cardContent: @Composable () -> Unit = {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(CardGeometry.posterHeight)
                    .clip(RoundedCornerShape(topStart = CardGeometry.cornerRadius, topEnd = CardGeometry.cornerRadius)),
            ) {
                // A blank URL skips the image request and shows the placeholder directly. A URL
                // that fails to load ends in the same placeholder through the error slot.
                if (movie.posterUrl.isNotBlank()) {
                    SubcomposeAsyncImage(
                        model = movie.posterUrl,
                        contentDescription = movie.title,
                        modifier = Modifier.fillMaxSize(),
                        loading = { KinPosterPlaceholder() },
                        error = { KinPosterPlaceholder() },
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    KinPosterPlaceholder()
                }

                // Gradient at bottom
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, colors.surface),
                            ),
                        ),
                )

                // The Box draws its children in declaration order, so this badge, the watched
                // badge and the progress bar all appear on top of the poster and its bottom
                // gradient.
                RatingBadge(
                    rating = rating,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp),
                )

                // Sits in the top-end corner, across from the rating badge at top-start, on a
                // nearly opaque surface color so the text stays readable over the poster.
                if (completed) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .background(colors.surface.copy(alpha = 0.92f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        androidx.tv.material3.Text(
                            text = "Просмотрено",
                            color = colors.textPrimary,
                            style = androidx.tv.material3.MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                // Progress bar at very bottom of poster
                if (playbackProgress != null && playbackProgress > 0f) {
                    // The track spans the full poster width at 20% alpha, and the inner fill
                    // covers the progress fraction. Zero, negative or null progress draws nothing.
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(3.5.dp)
                            .background(colors.textPrimary.copy(alpha = 0.2f)),
                    ) {
                        // The fraction is clamped to 0..1, so 0.4 fills 40% of the width and 1.7
                        // fills all of it.
                        Box(
                            Modifier
                                .fillMaxWidth(playbackProgress.coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(colors.brand, RoundedCornerShape(2.dp)),
                        )
                    }
                }
            }

            // Text info below poster
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                androidx.tv.material3.Text(
                    text = cleanTitle,
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 18.sp,
                    style = androidx.tv.material3.MaterialTheme.typography.bodyMedium,
                )
                // Shown only when the title contained a parenthesized four-digit year.
                if (year != null) {
                    Spacer(Modifier.height(2.dp))
                    androidx.tv.material3.Text(
                        text = year,
                        color = colors.textSecondary,
                        fontSize = 11.5.sp,
                        style = androidx.tv.material3.MaterialTheme.typography.labelSmall,
                    )
                }
                // The same check as the height calculation, so the extra 24 dp is there only when
                // this line is drawn.
                if (!subtitle.isNullOrBlank()) {
                    Spacer(Modifier.height(2.dp))
                    androidx.tv.material3.Text(
                        text = subtitle,
                        color = colors.textSecondary,
                        fontSize = 11.5.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = androidx.tv.material3.MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }

    // LocalAdaptiveLayout decides the container. TV_DPAD gets the focusable TV Card; every other
    // target gets a plain clickable Box.
    when (interactionTarget(LocalAdaptiveLayout.current)) {
        InteractionTarget.TV_DPAD -> {
            // On focus only the container color and the border change. Both scales are 1, so the
            // card never grows. The raised zIndex draws the focused card above its neighbors, so
            // the focus border is not covered.
            Card(
                onClick = onClick,
                modifier = modifier
                    .width(CardGeometry.width)
                    .height(cardHeight)
                    .zIndex(if (isFocused) 10f else 1f),
                shape = CardDefaults.shape(shape = cardCornerShape),
                colors = CardDefaults.colors(
                    containerColor = colors.surface,
                    focusedContainerColor = colors.surfaceElevated,
                ),
                scale = CardDefaults.scale(scale = 1f, focusedScale = 1f),
                border = CardDefaults.border(
                    border = Border.None,
                    focusedBorder = Border(
                        border = BorderStroke(CardGeometry.focusBorderWidth, colors.focusAccent),
                        shape = cardCornerShape,
                    ),
                ),
                interactionSource = interactionSource,
            ) {
                cardContent()
            }
        }
        else -> {
            // There is no ripple indication here; a press is shown only by switching the
            // background to the elevated surface color. Role.Button gives accessibility services a
            // button role.
            Box(
                modifier = modifier
                    .width(CardGeometry.width)
                    .height(cardHeight)
                    .clip(cardCornerShape)
                    .background(
                        when {
                            isPressed -> colors.surfaceElevated
                            else -> colors.surface
                        },
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                cardContent()
            }
        }
    }
}

/**
 * A full-size filled box with centered branded text, used as the loading, error and no-URL poster.
 */
@Composable
fun KinPosterPlaceholder() {
    val colors = Kin4ikTheme.colors
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.surfaceElevated),
        contentAlignment = Alignment.Center,
    ) {
        androidx.tv.material3.Text(
            text = "Кин4иК",
            color = colors.textSecondary,
            style = androidx.tv.material3.MaterialTheme.typography.bodySmall,
        )
    }
}
