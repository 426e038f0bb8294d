package com.welmevex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import androidx.compose.ui.text.style.TextAlign
import com.welmevex.tv.account.AccountAccessState
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.subscription.EntitlementAccessOwnerState
import com.welmevex.tv.ui.common.GridFocusAnchor
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.search.SearchSessionState
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.updates.UpdateUiSnapshot
import com.welmevex.tv.versioncontrol.VersionCheckSnapshot

@Composable
fun ExitConfirmationDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the widthIn cap below set the width instead of the
    // platform's default dialog width. Back or an outside press calls onDismiss, the same as
    // "stay".
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val colors = Kin4ikTheme.colors
        val shape = RoundedCornerShape(Kin4ikTheme.radii.lg)
        val confirmFocusRequester = remember { FocusRequester() }
        val windowInfo = LocalWindowInfo.current

        // Moves focus to the "stay" button once the dialog window is ready.
        LaunchedEffect(windowInfo) {
            confirmFocusRequester.requestFocusOnWindow(windowInfo)
        }

        // Modifier order matters: the outer 24.dp padding sits outside the background and border
        // as a margin, and the inner 28.dp pads the content. The 480.dp cap includes that margin,
        // so the card is at most 432.dp wide.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(24.dp)
                .background(colors.surface, shape)
                .border(1.dp, colors.outline, shape)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Выйти из приложения?",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.headlineSmall,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Вы всегда можете вернуться к просмотру позже.",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyLarge,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // "Stay" is the primary button and holds initial focus, so pressing OK right after
                // the dialog opens never exits. The requester must stay attached here, or the
                // request above has no target.
                KinPrimaryButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(confirmFocusRequester),
                ) {
                    Text("Остаться")
                }
                // Both buttons use weight(1f), so they split the row width evenly whatever their
                // labels.
                KinSecondaryButton(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Выйти")
                }
            }
        }
    }
}

/**
 * Reading .value records the read in the caller's snapshot scope, as a direct read would, so the
 * caller still updates when the state changes.
 */
private fun readUpdateUiSnapshot(state: State<UpdateUiSnapshot>): UpdateUiSnapshot = state.value

private fun readVersionCheckSnapshot(state: State<VersionCheckSnapshot>): VersionCheckSnapshot =
    state.value

private fun writeWelmevexClient(state: MutableState<WelmevexClient?>, client: WelmevexClient) {
    state.value = client
}

private fun writeString(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeGridFocusAnchor1(state: MutableState<GridFocusAnchor?>, anchor: GridFocusAnchor?) {
    state.value = anchor
}

internal fun writeGridFocusAnchor2(state: MutableState<GridFocusAnchor?>, anchor: GridFocusAnchor?) {
    state.value = anchor
}

internal fun writeGridFocusAnchor3(state: MutableState<GridFocusAnchor?>, anchor: GridFocusAnchor?) {
    state.value = anchor
}

internal fun writeSearchSessionState(
    state: MutableState<SearchSessionState>,
    value: SearchSessionState,
) {
    state.value = value
}

/**
 * intValue keeps the Int unboxed, unlike writing through a MutableState<Int>.
 */
private fun writeIntState1(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeIntState2(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeIntState3(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeIntState4(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Holds any value, including null, so the compiler cannot check what callers store here.
 */
internal fun writeAny(state: MutableState<Any?>, value: Any?) {
    state.value = value
}

private fun writeIntState5(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeIntState6(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readAccountAccessState(
    state: State<AccountAccessState>,
): AccountAccessState = state.value

private fun readEntitlementAccessOwnerState(
    state: State<EntitlementAccessOwnerState>,
): EntitlementAccessOwnerState = state.value
