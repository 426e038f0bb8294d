// Stand-in for the TV Material library (androidx.tv:tv-material), which cannot be had here: the
// focus-driven Button and Card the app calls. They are built on compose foundation: colours, scale,
// shape and border follow the focus and press state of the interaction source, so a D-pad user
// sees which control has focus.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** A border stroke drawn along shape. */
class Border(val border: BorderStroke, val shape: Shape = RectangleShape) {
    companion object {
        /** No border at all. */
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

class ButtonShape internal constructor(internal val shape: Shape)

class ButtonColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val pressedContainerColor: Color,
    internal val pressedContentColor: Color,
    internal val disabledContainerColor: Color,
    internal val disabledContentColor: Color,
)

class ButtonScale internal constructor(
    internal val scale: Float,
    internal val focusedScale: Float,
    internal val pressedScale: Float,
    internal val disabledScale: Float,
    internal val focusedDisabledScale: Float,
)

class ButtonBorder internal constructor(
    internal val border: Border,
    internal val focusedBorder: Border,
    internal val disabledBorder: Border,
)

object ButtonDefaults {
    fun shape(shape: Shape = RoundedCornerShape(50)): ButtonShape = ButtonShape(shape)

    /**
     * Every colour must be passed here because no parameter has a default, unlike TV Material,
     * whose ButtonDefaults.colors fills its colours from the theme.
     */
    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
        pressedContainerColor: Color,
        pressedContentColor: Color,
        disabledContainerColor: Color,
        disabledContentColor: Color,
    ): ButtonColors = ButtonColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor, disabledContainerColor, disabledContentColor,
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
        disabledScale: Float = scale,
        focusedDisabledScale: Float = disabledScale,
    ): ButtonScale = ButtonScale(scale, focusedScale, pressedScale, disabledScale, focusedDisabledScale)

    /**
     * No pressed or focused-disabled border can be set in this stub, unlike TV Material's
     * ButtonDefaults.border, which takes both. Here a pressed button always draws focusedBorder,
     * and a focused disabled one draws disabledBorder.
     */
    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
        disabledBorder: Border = border,
    ): ButtonBorder = ButtonBorder(border, focusedBorder, disabledBorder)
}

/**
 * A button that takes focus. Disabled beats pressed, pressed beats focused: the colours, scale and
 * border of the strongest state apply (a pressed button keeps its focused border).
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors,
    border: ButtonBorder = ButtonDefaults.border(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) = FocusSurface(onClick, modifier, enabled, interactionSource, look = { focused, pressed ->
    SurfaceLook(
        shape = shape.shape,
        container = when {
            !enabled -> colors.disabledContainerColor
            pressed -> colors.pressedContainerColor
            focused -> colors.focusedContainerColor
            else -> colors.containerColor
        },
        content = when {
            !enabled -> colors.disabledContentColor
            pressed -> colors.pressedContentColor
            focused -> colors.focusedContentColor
            else -> colors.contentColor
        },
        scale = when {
            !enabled -> if (focused) scale.focusedDisabledScale else scale.disabledScale
            pressed -> scale.pressedScale
            focused -> scale.focusedScale
            else -> scale.scale
        },
        border = when {
            !enabled -> border.disabledBorder
            pressed || focused -> border.focusedBorder
            else -> border.border
        },
    )
}) {
    ProvideTextStyle(MaterialTheme.typography.labelLarge) {
        Row(
            Modifier.padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

class CardShape internal constructor(internal val shape: Shape)

class CardColors internal constructor(internal val containerColor: Color, internal val focusedContainerColor: Color)

class CardScale internal constructor(internal val scale: Float, internal val focusedScale: Float)

class CardBorder internal constructor(internal val border: Border, internal val focusedBorder: Border)

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)): CardShape = CardShape(shape)

    fun colors(containerColor: Color, focusedContainerColor: Color = containerColor): CardColors =
        CardColors(containerColor, focusedContainerColor)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f): CardScale = CardScale(scale, focusedScale)

    fun border(border: Border = Border.None, focusedBorder: Border = border): CardBorder = CardBorder(border, focusedBorder)
}

/** A card that takes focus; while focused or pressed it shows its focused colour, scale and border. */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CardShape = CardDefaults.shape(),
    colors: CardColors,
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val contentColor = LocalContentColor.current
    FocusSurface(onClick, modifier, enabled = true, interactionSource, look = { focused, pressed ->
        val active = focused || pressed
        SurfaceLook(
            shape = shape.shape,
            container = if (active) colors.focusedContainerColor else colors.containerColor,
            content = contentColor,
            scale = if (active) scale.focusedScale else scale.scale,
            border = if (active) border.focusedBorder else border.border,
        )
    }) {
        Column(content = content)
    }
}

internal class SurfaceLook(val shape: Shape, val container: Color, val content: Color, val scale: Float, val border: Border)

/**
 * The clickable, focusable box under Button and Card: it reads focus and press from the interaction
 * source and draws the look chosen for that state.
 */
@Composable
internal fun FocusSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    interactionSource: MutableInteractionSource?,
    look: (focused: Boolean, pressed: Boolean) -> SurfaceLook,
    content: @Composable () -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val current = look(focused, pressed)
    val scale by animateFloatAsState(current.scale, label = "focus scale")
    CompositionLocalProvider(LocalContentColor provides current.content) {
        Box(
            modifier
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .background(current.container, current.shape)
                .border(current.border.border, current.border.shape)
                .clip(current.shape)
                .clickable(interactionSource = source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick),
            propagateMinConstraints = true,
        ) {
            content()
        }
    }
}
