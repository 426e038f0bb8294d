/*
 * Composable pieces for showing and editing the account server address on TV: a status line, an
 * editor, a setup prompt and a change button. The editor holds a draft URL and an error message in
 * local state, both reset whenever the caller passes a different address. It leaves validation to
 * the caller's onSave and shows any rejection as text under the field. The caller's FocusRequester
 * is attached to the save button in the editor and to the setup button in the prompt, so the
 * caller can move focus there.
 */
package com.welmevex.tv.account.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.focus.traceFocus
import com.welmevex.tv.ui.theme.Kin4ikTheme

@Composable
fun AccountEndpointStatus(
    accountApiUrl: String,
) {
    val colors = Kin4ikTheme.colors
    // isBlank also treats a whitespace-only address as unset, so the placeholder is shown instead
    // of an empty "Server:" line.
    Text(
        text = if (accountApiUrl.isBlank()) {
            "Сервер авторизации пока не указан"
        } else {
            "Сервер: $accountApiUrl"
        },
        color = colors.textSecondary,
    )
}

@Composable
fun AccountEndpointEditor(
    accountApiUrl: String,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
    initialFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val colors = Kin4ikTheme.colors
    var draftUrl by remember(accountApiUrl) { mutableStateOf(accountApiUrl.ifBlank { "https://" }) }
    // Keyed the same way so that an error for an old address does not carry over to a new one.
    var urlError by remember(accountApiUrl) { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "Режим разработчика. Укажите HTTPS origin сервера авторизации.",
            color = colors.textSecondary,
        )
        BasicTextField(
            value = draftUrl,
            onValueChange = {
                draftUrl = it
                urlError = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceElevated, RoundedCornerShape(10.dp))
                .border(1.dp, colors.outline, RoundedCornerShape(10.dp))
                .padding(14.dp),
            textStyle = TextStyle(
                color = colors.textPrimary,
                fontSize = 16.sp,
            ),
            cursorBrush = SolidColor(colors.focusAccent),
            singleLine = true,
        )
        urlError?.let { error ->
            Text(text = error, color = colors.warning)
        }
        // BoxWithConstraints exposes maxWidth, which chooses between the stacked and side-by-side
        // button layouts below.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val layoutModifier = Modifier
            // onSave does the validation. An IllegalArgumentException shows its own message, or a
            // generic invalid-address text if the message is null. Any other Exception shows a
            // generic save-failure text. On success the error is cleared, but the draft stays as
            // typed.
            val save = {
                try {
                    onSave(draftUrl)
                    urlError = null
                } catch (error: IllegalArgumentException) {
                    urlError = error.message ?: "Неверный HTTPS-адрес."
                } catch (error: Exception) {
                    urlError = "Не удалось сохранить адрес сервера."
                }
            }
            // The error is cleared before onCancel so that no old message remains if the editor
            // stays composed.
            val cancel = {
                urlError = null
                onCancel()
            }
            // Narrow layouts stack the buttons vertically.
            if (maxWidth < 420.dp) {
                // For example, at 400dp wide the buttons stack in this Column, while at 480dp they
                // sit in the Row below.
                Column(
                    modifier = layoutModifier,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Only one branch is composed at a time, so initialFocusRequester is attached
                    // to a single save button in either layout.
                    KinSecondaryButton(
                        onClick = save,
                        modifier = Modifier.focusRequester(initialFocusRequester).traceFocus("account.endpoint.save"),
                    ) {
                        Text("Сохранить")
                    }
                    KinSecondaryButton(
                        onClick = cancel,
                        modifier = Modifier.traceFocus("account.endpoint.cancel"),
                    ) {
                        Text("Отмена")
                    }
                }
            } else {
                Row(
                    modifier = layoutModifier,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    KinSecondaryButton(
                        onClick = save,
                        modifier = Modifier.focusRequester(initialFocusRequester).traceFocus("account.endpoint.save"),
                    ) {
                        Text("Сохранить")
                    }
                    KinSecondaryButton(
                        onClick = cancel,
                        modifier = Modifier.traceFocus("account.endpoint.cancel"),
                    ) {
                        Text("Отмена")
                    }
                }
            }
        }
    }
}

/**
 * Shown when no address is set yet; onEdit is expected to open the editor.
 */
@Composable
fun AccountEndpointSetupPrompt(
    onEdit: () -> Unit,
    initialFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val colors = Kin4ikTheme.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "Для входа укажите адрес VPS с действующим HTTPS-сертификатом.",
            color = colors.textSecondary,
        )
        // This button carries initialFocusRequester, so the caller can focus it when the prompt
        // appears.
        KinSecondaryButton(
            onClick = onEdit,
            modifier = Modifier.focusRequester(initialFocusRequester).traceFocus("account.endpoint.setup"),
        ) {
            Text("Настроить адрес сервера")
        }
    }
}

@Composable
fun AccountEndpointChangeButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // enabled is passed straight to the button, and the traceFocus tag is added after any
    // modifiers from the caller.
    KinSecondaryButton(
        onClick = onClick,
        modifier = modifier.traceFocus("account.endpoint.change"),
        enabled = enabled,
    ) {
        Text("Сменить адрес сервера")
    }
}
