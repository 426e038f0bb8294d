/*
 * Renders the account sign-in card, choosing between two states by whether a login challenge
 * exists. Without one it shows a prompt and a single button that either starts sign-in or retries
 * loading a saved session. With one it shows a QR code for the verification URI next to or above
 * the code details, depending on available width. The caller supplies the countdown in secondsLeft
 * and the busy flag, and owns the focus requester, which is attached to the start/retry button or
 * to the cancel button depending on the state.
 */
package com.welmevex.tv.account.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.welmevex.tv.account.LoginChallenge
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.focus.traceFocus
import com.welmevex.tv.ui.theme.Kin4ikTheme

@Composable
fun AccountLoginCard(
    challenge: LoginChallenge?,
    secondsLeft: Int,
    busy: Boolean,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onOpenTelegram: () -> Unit,
    onRetry: (() -> Unit)?,
    initialFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val colors = Kin4ikTheme.colors
    // Touch layouts get an extra "Open Telegram" button in the details, since the phone may be the
    // device showing the card.
    val touch = LocalAdaptiveLayout.current.isTouch
    if (challenge == null) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = if (onRetry != null) {
                    "Не удалось загрузить сохранённую сессию."
                } else {
                    "Войдите, чтобы связать устройства с вашим аккаунтом"
                },
                color = colors.textSecondary,
            )
            KinSecondaryButton(
                onClick = onRetry ?: onStart,
                modifier = Modifier
                    .focusRequester(initialFocusRequester)
                    .traceFocus("account.login"),
                enabled = !busy,
            ) {
                Text(
                    when {
                        // Busy is checked before retry, so while connecting the label reads
                        // "connecting" in either mode, and the button is disabled.
                        busy -> "Подключение…"
                        onRetry != null -> "Повторить"
                        else -> "Войти через Telegram"
                    },
                )
            }
        }
        // Returning here lets the code below treat challenge as non-null.
        return
    }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // At 480dp the QR sits above the details in a column; at 720dp it sits to their left in a
        // row.
        val stacked = maxWidth < 550.dp
        if (stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AccountQr(challenge.verificationUri)
                ChallengeDetails(
                    challenge,
                    secondsLeft,
                    touch,
                    onOpenTelegram,
                    onCancel,
                    initialFocusRequester,
                )
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                AccountQr(challenge.verificationUri)
                ChallengeDetails(
                    challenge,
                    secondsLeft,
                    touch,
                    onOpenTelegram,
                    onCancel,
                    initialFocusRequester,
                )
            }
        }
    }
}

@Composable
private fun ChallengeDetails(
    challenge: LoginChallenge,
    secondsLeft: Int,
    showOpenTelegram: Boolean,
    onOpenTelegram: () -> Unit,
    onCancel: () -> Unit,
    requester: FocusRequester,
) {
    val colors = Kin4ikTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Откройте Telegram на телефоне", color = colors.textPrimary)
        Text("Сверьте код: ${challenge.userCode}", color = colors.textPrimary)
        Text(
            "Код действует ещё ${secondsLeft / 60}:${(secondsLeft % 60).toString().padStart(2, '0')}",
            color = colors.textSecondary,
        )
        Text("Можно отправить этот код боту вручную", color = colors.textSecondary)
        if (showOpenTelegram) {
            KinSecondaryButton(onOpenTelegram) {
                Text("Открыть Telegram")
            }
        }
        // The cancel button takes the requester so that focus can be placed on it once the
        // challenge replaces the start button.
        KinSecondaryButton(
            onClick = onCancel,
            modifier = Modifier
                .focusRequester(requester)
                .traceFocus("account.challenge.cancel"),
        ) {
            Text("Отменить вход")
        }
    }
}
