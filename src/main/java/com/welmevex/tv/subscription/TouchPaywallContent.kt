/*
 * Renders the touch-screen paywall: a QR code with a button that opens the bot link, placed above
 * or beside a form for a six-character activation code. TouchPaywallContent reads the adaptive
 * window class and chooses a stacked Column for compact windows or a Row otherwise. It then passes
 * the same state and callbacks into QrPanel and Form. The caller owns the code text, the
 * submitting flag and the error. Form only cleans typed input before handing it back through
 * onCodeChange, and it triggers onActivate once the code is complete.
 */
package com.welmevex.tv.subscription

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.adaptive.WindowClass
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.theme.KinDimensions
import com.welmevex.tv.ui.theme.KinPalette

/**
 * Touch paywall layout. Compact windows stack the QR and activation form;
 * wider windows place them side by side.
 */
@Composable
fun TouchPaywallContent(
    qr: Bitmap?,
    botUrl: String,
    code: String,
    onCodeChange: (String) -> Unit,
    isSubmitting: Boolean,
    error: String?,
    onActivate: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = Kin4ikTheme.dimensions
    val colors = Kin4ikTheme.colors
    // The same flag picks both the layout branch and the QR frame size (172dp when compact, 224dp
    // otherwise).
    val isCompact =
        LocalAdaptiveLayout.current.windowClass == WindowClass.COMPACT
    // The handler is read once here and handed to QrPanel, so both branches open the link the same
    // way.
    val uriHandler = LocalUriHandler.current

    if (isCompact) {
        // imePadding sits before verticalScroll, so the scrollable area ends above the on-screen
        // keyboard and the code field can still be scrolled into view while typing.
        Column(
            modifier =
                modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(dimensions.spaceMd),
            verticalArrangement = Arrangement.spacedBy(dimensions.spaceLg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            QrPanel(dimensions, qr, isCompact, uriHandler, botUrl)
            Form(
                dimensions = dimensions,
                palette = colors,
                code = code,
                onActivate = onActivate,
                onCodeChange = onCodeChange,
                error = error,
                isSubmitting = isSubmitting,
                onBack = onBack,
            )
        }
    } else {
        // The wide layout also scrolls vertically, so a short landscape window keeps the buttons
        // below the field reachable.
        Row(
            modifier =
                modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(dimensions.spaceLg),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            QrPanel(dimensions, qr, isCompact, uriHandler, botUrl)
            // weight(1f) gives the form all the width left after the QR panel, which keeps its own
            // natural width.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Form(
                    dimensions = dimensions,
                    palette = colors,
                    code = code,
                    onActivate = onActivate,
                    onCodeChange = onCodeChange,
                    error = error,
                    isSubmitting = isSubmitting,
                    onBack = onBack,
                )
            }
        }
    }
}

/**
 * Shows the QR image when one is available, and always shows a button that opens botUrl directly.
 */
@Composable
private fun QrPanel(
    dimensions: KinDimensions,
    qr: Bitmap?,
    isCompact: Boolean,
    uriHandler: UriHandler,
    botUrl: String,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(dimensions.spaceSm),
    ) {
        // When qr is null the white frame is skipped entirely and only the button remains, so the
        // link is still usable without a code image.
        if (qr != null) {
            // A high-contrast frame keeps the code readable regardless of the
            // theme.
            Box(
                modifier =
                    Modifier
                        .size(if (isCompact) 172.dp else 224.dp)
                        .background(Color.White, RoundedCornerShape(Kin4ikTheme.radii.md))
                        .padding(dimensions.spaceXs),
                contentAlignment = Alignment.TopStart,
            ) {
                // The image fills the frame inside its spaceXs padding, so the white border shows
                // on every side of the code.
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = "QR-код Telegram-бота",
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // Opening botUrl through the platform URI handler lets touch users reach the bot on the
        // same device instead of scanning.
        KinSecondaryButton(
            onClick = { uriHandler.openUri(botUrl) },
        ) { Text("Открыть бота в Telegram") }
    }
}

/**
 * Draws the title, the code field, any error and the action buttons. Every value shown comes from
 * the parameters, and edits go back to the caller.
 */
@Composable
private fun Form(
    dimensions: KinDimensions,
    palette: KinPalette,
    code: String,
    onActivate: () -> Unit,
    onCodeChange: (String) -> Unit,
    error: String?,
    isSubmitting: Boolean,
    onBack: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(dimensions.spaceMd),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Подписка 4K Film",
            style = MaterialTheme.typography.headlineMedium,
            color = palette.textPrimary,
        )
        Text(
            "Оформите доступ в Telegram-боте, получите код и введите его ниже.",
            style = MaterialTheme.typography.bodyMedium,
            color = palette.textSecondary,
        )

        val textStyle = MaterialTheme.typography.titleLarge.copy(color = palette.textPrimary)
        val keyboardOptions =
            KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done)
        // The keys include code and isSubmitting so the remembered lambda sees current values.
        // Without them, Done would test a stale code. Its condition matches the primary button's
        // enabled rule, so the keyboard and the button agree.
        val onDone: KeyboardActionScope.() -> Unit =
            remember(code, onActivate, isSubmitting) {
                { if (code.length == 6 && !isSubmitting) onActivate() }
            }
        val keyboardActions = KeyboardActions(onDone = onDone)
        val codeFieldModifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .background(palette.surface, RoundedCornerShape(Kin4ikTheme.radii.lg))
                .border(1.dp, palette.outline, RoundedCornerShape(Kin4ikTheme.radii.lg))
                .padding(dimensions.spaceMd)
        // The field is controlled: it always shows the caller's code. If onCodeChange does not
        // store the cleaned value, the typed text does not appear.
        BasicTextField(
            value = code,
            onValueChange =
                remember(onCodeChange) {
                    { value: String ->
                        onCodeChange(
                            value
                                .filter { it.isLetterOrDigit() }
                                .take(6),
                        )
                    }
                },
            modifier = codeFieldModifier,
            textStyle = textStyle,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the code is empty. It is drawn before
                    // innerTextField, so the cursor renders on top of it.
                    if (code.isEmpty()) {
                        Text(
                            text = "Код из 6 символов",
                            color = palette.textSecondary,
                        )
                    }
                    innerTextField()
                }
            },
        )

        // An error is shown only when non-null. An empty string still adds a blank row with
        // spacing.
        if (error != null) {
            Text(
                text = error,
                style = MaterialTheme.typography.bodyMedium,
                color = palette.error,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceXs),
            verticalAlignment = Alignment.Top,
        ) {
            // Enabled only for exactly six characters while no check is running. During a check
            // the label changes to show progress.
            KinPrimaryButton(
                onClick = onActivate,
                enabled = code.length == 6 && !isSubmitting,
            ) { Text(if (isSubmitting) "Проверка…" else "Активировать") }
            // Back stays enabled even while a submission is in progress.
            KinSecondaryButton(onClick = onBack) { Text("Назад") }
        }
    }
}
