/*
 * Shows a warning and a retry button only while account access is TEMPORARILY_UNAVAILABLE. The
 * button carries the caller's focus requester, so the screen can move D-pad focus straight to it,
 * and it is tagged for focus tracing.
 */
package com.welmevex.tv.account.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.welmevex.tv.account.AccountAccessState
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.focus.traceFocus
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * Tells that the saved session could not be checked and offers the retry, which carries
 * [focusRequester]; in any other state nothing is shown.
 */
@Composable
fun AccountAccessNotice(
    accessState: AccountAccessState,
    onRetryAccountAccess: () -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no nodes, so in any other state focusRequester has nothing attached to
    // focus.
    if (accessState != AccountAccessState.TEMPORARILY_UNAVAILABLE) return
    val colors = Kin4ikTheme.colors
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The palette's warning colour marks the message as a problem rather than plain text.
        Text(
            "Не удалось проверить сохранённую сессию. Проверьте интернет и повторите попытку.",
            color = colors.warning,
        )
        KinSecondaryButton(
            onClick = onRetryAccountAccess,
            modifier = Modifier.focusRequester(focusRequester).traceFocus("account.access.retry"),
        ) {
            Text("Повторить")
        }
    }
}
