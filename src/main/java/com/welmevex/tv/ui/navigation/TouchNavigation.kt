/*
 * Draws the touch navigation for the TV app as either a bottom bar or a side rail, picked from the
 * NavigationStyle passed in. Each NavDestination entry becomes one tab, and the entry equal to
 * currentDestination gets the elevated background, accent icon tint and primary text colour. A tap
 * only reports its destination through onNavigate and changes no state here. The highlight moves
 * only when the caller passes the new destination back in.
 */
package com.welmevex.tv.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.ui.adaptive.NavigationStyle
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * Stateless: what is drawn depends only on the arguments and the theme, and tabs follow the
 * declaration order of NavDestination.entries.
 */
@Composable
fun TouchNavigation(
    style: NavigationStyle,
    currentDestination: NavDestination,
    onNavigate: (NavDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Kin4ikTheme.colors
    val dimensions = Kin4ikTheme.dimensions

    // Only BOTTOM_BAR takes this branch; every other style, EXPANDED_RAIL included, takes the rail
    // branch below.
    if (style == NavigationStyle.BOTTOM_BAR) {
        // selectableGroup on the container marks the tabs as one group of choices for
        // accessibility services, so each tab is announced as part of a set.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(colors.surface)
                .selectableGroup(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            NavDestination.entries.forEach { destination ->
                val selected = currentDestination == destination
                // weight(1f) splits the bar width equally, so with four destinations each cell
                // gets a quarter. Because selectable comes before padding, the padded edge of the
                // cell is also tappable.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 64.dp)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onNavigate(destination) },
                        )
                        .background(if (selected) colors.surfaceElevated else colors.surface)
                        .padding(horizontal = 2.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The description is null because the label below already names the
                    // destination, so screen readers do not read it twice.
                    Icon(
                        painter = painterResource(destination.iconRes),
                        contentDescription = null,
                        tint = if (selected) colors.focusAccent else colors.textSecondary,
                    )
                    // Equal-width cells can be narrow, so a long label is cut to one line ending
                    // in an ellipsis rather than growing the bar's height.
                    Text(
                        text = stringResource(destination.labelRes),
                        color = if (selected) colors.textPrimary else colors.textSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    } else {
        // The rail is 220dp wide for EXPANDED_RAIL and 176dp for any other non-bar style, and it
        // spans the full available height.
        Column(
            modifier = modifier
                .width(if (style == NavigationStyle.EXPANDED_RAIL) 220.dp else 176.dp)
                .fillMaxHeight()
                .background(colors.surface)
                .selectableGroup()
                .padding(dimensions.spaceXs),
            verticalArrangement = Arrangement.spacedBy(dimensions.spaceXs),
            horizontalAlignment = Alignment.Start,
        ) {
            NavDestination.entries.forEach { destination ->
                val selected = currentDestination == destination
                // Each row fills the rail width with a minimum height of 56dp. The selected row's
                // background uses the theme's large corner radius, and the other rows use the
                // plain surface colour.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onNavigate(destination) },
                        )
                        .background(
                            if (selected) colors.surfaceElevated else colors.surface,
                            RoundedCornerShape(Kin4ikTheme.radii.lg),
                        )
                        .padding(horizontal = dimensions.spaceSm),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm),
                ) {
                    Icon(
                        painter = painterResource(destination.iconRes),
                        contentDescription = null,
                        tint = if (selected) colors.focusAccent else colors.textSecondary,
                    )
                    // The rail uses bodyMedium instead of the bar's labelSmall and also limits the
                    // label to one line.
                    Text(
                        text = stringResource(destination.labelRes),
                        color = if (selected) colors.textPrimary else colors.textSecondary,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
