/*
 * A side navigation rail for TV that widens while any of its items holds focus and narrows when
 * focus leaves. Each destination gets its own FocusRequester. When focus first enters the rail, it
 * is sent to the current destination's item, whichever item it entered on. Items report their
 * focus state up into focusedDestination, and that state drives the width animation. The derived
 * expandProgress cross-fades the compact and horizontal logos and fades the item labels in. Back,
 * or Right on the D-pad, moves focus out to the right, and clicking an item calls onNavigate with
 * its destination.
 */
package com.welmevex.tv.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.ui.brand.KinLogo
import com.welmevex.tv.ui.brand.KinLogoVariant
import com.welmevex.tv.ui.focus.FocusTrace
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.theme.effectiveDurationMillis

@Composable
fun AppNavigationRail(
    currentDestination: NavDestination,
    onNavigate: (NavDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the destination whose item currently has focus, or null when none does; a non-null
    // value is the only thing that counts as the rail being focused.
    var focusedDestination by remember { mutableStateOf<NavDestination?>(null) }
    val railFocused = focusedDestination != null
    val colors = Kin4ikTheme.colors
    val dimensions = Kin4ikTheme.dimensions
    val focusManager = LocalFocusManager.current
    val railDuration = effectiveDurationMillis(Kin4ikTheme.motion.railMs, Kin4ikTheme.reduceMotion)
    // Created once and keyed by every NavDestination entry, so the getValue lookup in the item
    // loop and the lookup in the focus effect both use the same requesters across recompositions.
    val itemRequesters = remember { NavDestination.entries.associateWith { FocusRequester() } }

    // Width moves between the collapsed and expanded sizes over railDuration. expandProgress below
    // is derived from it: with collapsed 80dp, expanded 240dp and a current width of 160dp, it is
    // (160 - 80) / (240 - 80) = 0.5.
    val width by animateDpAsState(
        targetValue = if (railFocused) dimensions.navRailExpanded else dimensions.navRailCollapsed,
        animationSpec = tween(durationMillis = railDuration),
        label = "railWidth",
    )
    // 0 when collapsed, 1 when fully expanded
    val expandProgress = if (dimensions.navRailExpanded > dimensions.navRailCollapsed) {
        ((width - dimensions.navRailCollapsed) / (dimensions.navRailExpanded - dimensions.navRailCollapsed))
            .coerceIn(0f, 1f)
    } else {
        // If the expanded size is not larger than the collapsed one, the division would be by zero
        // or a negative span, so progress stays 0: only the compact logo shows and labels stay
        // invisible.
        0f
    }

    // Keyed on railFocused, so it restarts only when the rail gains or loses focus, not when focus
    // moves between items. On loss it returns at once. On gain it pulls focus to the current
    // destination's item. The "returned" trace only records that requestFocus returned.
    LaunchedEffect(railFocused) {
        if (!railFocused) return@LaunchedEffect
        FocusTrace.request("rail.${currentDestination.name}", "attempt")
        val requester = itemRequesters[currentDestination]
        if (requester != null) {
            requester.requestFocus()
            FocusTrace.request("rail.${currentDestination.name}", "complete", "returned")
        } else {
            FocusTrace.request("rail.${currentDestination.name}", "complete", "requesterMissing")
        }
    }

    // Enabled only while an item has focus; Back then moves focus rightward out of the rail and is
    // consumed here, so handlers registered earlier do not see it.
    BackHandler(enabled = railFocused) {
        focusManager.moveFocus(FocusDirection.Right)
    }

    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(width)
            .background(colors.surface.copy(alpha = 0.88f))
            .padding(horizontal = 10.dp, vertical = dimensions.spaceLg)
            .onPreviewKeyEvent { event ->
                when {
                    // moveFocus returns whether focus actually moved, and that Boolean decides
                    // whether the key event is consumed; every other event, including the key-up
                    // of Right, returns false and passes through unchanged.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight -> {
                        focusManager.moveFocus(FocusDirection.Right)
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // With SpaceBetween, the logo box sits at the top, the spacer at the bottom and the item
        // column between them.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both logos are stacked in one box with opposite alphas that always sum to 1, so at
            // progress 0.5 each is half visible.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                contentAlignment = Alignment.Center,
            ) {
                KinLogo(
                    variant = KinLogoVariant.Mark,
                    modifier = Modifier
                        .size(46.dp)
                        .alpha(1f - expandProgress),
                )
                KinLogo(
                    variant = KinLogoVariant.Horizontal,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .padding(horizontal = dimensions.spaceXxs)
                        .alpha(expandProgress),
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                NavDestination.entries.forEach { destination ->
                    val selected = destination == currentDestination
                    // Focus is only cleared if the reporting item is still the recorded one. When
                    // focus moves from item A to item B and B reports true before A reports false,
                    // A's late false leaves B recorded and the rail stays expanded.
                    RailItem(
                        destination = destination,
                        selected = selected,
                        progress = expandProgress,
                        requester = itemRequesters.getValue(destination),
                        onFocusChanged = { focused ->
                            if (focused) focusedDestination = destination
                            else if (focusedDestination == destination) focusedDestination = null
                        },
                        onClick = { onNavigate(destination) },
                    )
                }
            }

            // Bottom spacer that keeps the item column clear of the rail's lower edge under
            // SpaceBetween.
            Spacer(modifier = Modifier.height(dimensions.spaceXxl))
        }
    }
}

/**
 * A single rail button. It reads focus from its own interaction source and reports it through an
 * effect, so the rail learns of a focus change after this composition rather than during it.
 */
@Composable
private fun RailItem(
    destination: NavDestination,
    selected: Boolean,
    progress: Float,
    requester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    val colors = Kin4ikTheme.colors
    val focus = Kin4ikTheme.focus
    val reduceMotion = Kin4ikTheme.reduceMotion
    val shape = RoundedCornerShape(Kin4ikTheme.radii.lg)
    val label = stringResource(destination.labelRes)
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Also runs on first composition with isFocused false, so every item reports false once; the
    // rail ignores that unless this destination is the one recorded.
    LaunchedEffect(isFocused) {
        FocusTrace.focus("rail.${destination.name}", isFocused)
        onFocusChanged(isFocused)
    }

    // Selected items keep a half-transparent elevated container even when unfocused; focus uses
    // the full elevated color plus an accent border, and with reduceMotion the focused scale
    // equals the normal scale.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(Kin4ikTheme.dimensions.buttonMinHeight)
            .focusRequester(requester),
        shape = ButtonDefaults.shape(shape = shape),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) colors.surfaceElevated.copy(alpha = 0.45f) else Color.Transparent,
            contentColor = if (selected) colors.textPrimary else colors.textSecondary,
            focusedContainerColor = colors.surfaceElevated,
            focusedContentColor = colors.textPrimary,
            pressedContainerColor = colors.surfaceElevated,
            pressedContentColor = colors.textPrimary,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = colors.disabled,
        ),
        scale = ButtonDefaults.scale(
            scale = focus.normalScale,
            focusedScale = if (reduceMotion) focus.normalScale else focus.buttonFocusedScale,
        ),
        border = ButtonDefaults.border(
            border = Border.None,
            focusedBorder = Border(
                border = BorderStroke(focus.strokeWidth, colors.focusAccent),
                shape = shape,
            ),
        ),
        contentPadding = PaddingValues(0.dp),
        interactionSource = interactionSource,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(Kin4ikTheme.dimensions.spaceXxl),
                contentAlignment = Alignment.Center,
            ) {
                // The selection bar is drawn against the left edge of the icon box and depends
                // only on selection, not on focus.
                if (selected) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(3.dp)
                            .height(24.dp)
                            .background(colors.brand, RoundedCornerShape(2.dp)),
                    )
                }
                // The icon carries the label as its description because the text below has its
                // semantics cleared, so accessibility services get the name once even when the
                // label is faded out.
                Icon(
                    painter = painterResource(destination.iconRes),
                    contentDescription = stringResource(destination.labelRes),
                    modifier = Modifier.size(24.dp),
                    tint = LocalContentColor.current,
                )
            }
            // weight(1f) gives the label whatever width remains after the icon, and clipToBounds
            // stops the text from drawing past the box while the rail narrows.
            Box(modifier = Modifier.weight(1f).fillMaxHeight().clipToBounds(), contentAlignment = Alignment.CenterStart) {
                // Alpha follows progress, so in the collapsed rail the label is still laid out and
                // ellipsized but fully transparent.
                Text(
                    text = label,
                    color = LocalContentColor.current,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .padding(start = Kin4ikTheme.dimensions.spaceXs)
                        .alpha(progress)
                        .clearAndSetSemantics { },
                )
            }
        }
    }
}
