/*
 * Holds fixed composable bodies in two objects, one for the auto-advance card and one for the
 * controls overlay. Each value takes a RowScope that it never reads. The card values each show one
 * text label taken from string resources. The overlay values show an icon, either alone at 24.dp
 * or at 18.dp followed by a text label. Because the values are object properties, they are created
 * once, and every read returns the same instance across recompositions.
 */
package com.welmevex.tv.ui.player.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R

/**
 * lambda_1 and lambda_3 show the same watch label, and lambda_2 and lambda_4 show the same cancel
 * label, but each is a separate instance.
 */
object `ComposableSingletons$PlayerAutoAdvanceCardKt` {
    internal val lambda_1: @Composable (RowScope) -> Unit = @Composable { scope: RowScope ->
        Text(text = stringResource(id = R.string.watch))
    }

    internal val lambda_2: @Composable (RowScope) -> Unit = @Composable { scope: RowScope ->
        Text(text = stringResource(id = R.string.auto_advance_cancel))
    }

    internal val lambda_3: @Composable (RowScope) -> Unit = @Composable { scope: RowScope ->
        Text(text = stringResource(id = R.string.watch))
    }

    internal val lambda_4: @Composable (RowScope) -> Unit = @Composable { scope: RowScope ->
        Text(text = stringResource(id = R.string.auto_advance_cancel))
    }
}

object `ComposableSingletons$PlayerControlsOverlayKt` {
    /**
     * The icon has no visible text beside it, so its contentDescription is the only label this
     * content provides.
     */
    internal val lambda_1: @Composable (RowScope) -> Unit = @Composable { scope: RowScope ->
        Icon(
            painter = painterResource(id = R.drawable.ic_skip_previous),
            contentDescription = stringResource(id = R.string.player_prev_episode),
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * Unlike lambda_1, the description here is a fixed literal rather than a string resource, so
     * it does not change with the locale.
     */
    internal val lambda_2: @Composable (RowScope) -> Unit = @Composable { scope: RowScope ->
        Icon(
            painter = painterResource(id = R.drawable.ic_skip_next),
            contentDescription = "Следующая серия",
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * The icon's contentDescription is null, which leaves the Text below as the only label in this
     * content.
     */
    internal val lambda_3: @Composable (RowScope) -> Unit = @Composable { scope: RowScope ->
        Icon(
            painter = painterResource(id = R.drawable.ic_playlist),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        // The 6.dp spacer keeps the icon and the text apart. maxLines = 1 holds the label to a
        // single line within the row.
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Серии",
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * This uses the same icon, spacer and text layout as lambda_3; only the icon and the label
     * text differ.
     */
    internal val lambda_4: @Composable (RowScope) -> Unit = @Composable { scope: RowScope ->
        Icon(
            painter = painterResource(id = R.drawable.ic_settings),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Параметры",
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
