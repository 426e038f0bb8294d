/*
 * Draws a fixed-height featured banner holding a movie's title and rating badge, or an empty slot
 * of the same size when no movie is given. One interaction source is shared by the clickable
 * modifier and the focus-state collector, so the title colour follows focus on the whole slot
 * rather than on the text. The focus requester and click handling are attached only while a movie
 * is present, so an empty slot gets neither from this code.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.RatingBadge
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * Applied whether or not a movie is present, so the slot keeps the same height while empty.
 */
val HeroSlotHeight = 184.dp

/**
 * Featured banner in a fixed-height slot. When [movie] is present the whole slot is clickable
 * and the title is highlighted while the slot has focus.
 */
@Composable
fun HeroBanner(
    movie: Movie?,
    rating: Double?,
    onDetailsClick: (Movie) -> Unit,
    initialFocusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    val colors = Kin4ikTheme.colors
    val spacing = Kin4ikTheme.dimensions
    // Remembered so recompositions keep feeding the same source that clickable reports focus into
    // and that the title colour reads from.
    val titleInteractionSource = remember { MutableInteractionSource() }
    val titleFocused by titleInteractionSource.collectIsFocusedAsState()
    val slotModifier =
        modifier
            .fillMaxWidth()
            .height(HeroSlotHeight)

    // The requester is chained before clickable so it reaches the focus target that clickable
    // adds; with no requester, an empty Modifier leaves the chain unchanged.
    val clickableModifier =
        if (movie != null) {
            Modifier
                .then(
                    initialFocusRequester?.let { requester ->
                        Modifier.focusRequester(requester)
                    } ?: Modifier,
                ).clickable(
                    interactionSource = titleInteractionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = { onDetailsClick(movie) },
                )
        } else {
            // Without a movie the caller's initialFocusRequester is left unattached to any node.
            Modifier
        }

    Box(
        modifier = slotModifier.then(clickableModifier),
        contentAlignment = Alignment.TopStart,
    ) {
        if (movie != null) {
            // Filling the slot height with bottom arrangement pins title and badge to the lower
            // edge, and the 720dp width cap makes long titles wrap before the two-line ellipsis.
            Column(
                modifier =
                    Modifier
                        .fillMaxHeight()
                        .widthIn(max = 720.dp)
                        .padding(horizontal = spacing.spaceXxl, vertical = spacing.spaceLg),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = movie.title,
                    style = MaterialTheme.typography.headlineLarge,
                    color = if (titleFocused) colors.focusAccent else colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(spacing.spaceSm))
                RatingBadge(rating, focusable = false)
            }
        }
    }
}
