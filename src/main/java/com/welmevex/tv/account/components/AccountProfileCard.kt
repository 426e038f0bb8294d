/*
 * Shows an account card with the profile name, one revoke button per connected device and a logout
 * button, and sends each action through a confirmation dialog before calling the caller's
 * callbacks. A button click only stores a pending action. Confirming clears it and calls onRevoke
 * or onLogout, while confirming a revoke or dismissing the dialog records a focus target. A
 * LaunchedEffect then waits until no action is pending, the card is not busy, the window is
 * focused and a frame has passed, and moves focus back to the matching button, on TV layouts only.
 */
package com.welmevex.tv.account.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.welmevex.tv.account.AccountDevice
import com.welmevex.tv.account.AccountProfile
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.theme.Kin4ikTheme
import kotlinx.coroutines.flow.first

@Composable
fun AccountProfileCard(
    profile: AccountProfile,
    devices: List<AccountDevice>,
    busy: Boolean,
    onRevoke: (String) -> Unit,
    onLogout: () -> Unit,
    initialFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val colors = Kin4ikTheme.colors
    val isTv = LocalAdaptiveLayout.current.isTv
    val windowInfo = LocalWindowInfo.current
    // Device id to the FocusRequester of that device's revoke button. Entries are created by
    // getOrPut in the device loop and read by the focus effect.
    val revokeRequesters = remember {
        mutableMapOf<String, FocusRequester>()
    }
    // Keyed on profile, so a new profile drops any open dialog and pending focus target.
    var pendingAction by remember(profile) { mutableStateOf<PendingAccountAction?>(null) }
    var focusTarget by remember(profile) { mutableStateOf<AccountFocusTarget?>(null) }
    // Keys make the effect rerun when the dialog closes, a target is set, the device ids change or
    // busy flips. Example: after a revoke is confirmed, busy being true makes it return early;
    // once busy is false and the device list no longer holds that id, focus falls back to
    // initialFocusRequester.
    LaunchedEffect(pendingAction, focusTarget, devices.map(AccountDevice::id), busy) {
        val target = focusTarget ?: return@LaunchedEffect
        if (pendingAction != null || busy) return@LaunchedEffect
        // Off TV the target is dropped without moving focus.
        if (!isTv) {
            focusTarget = null
            return@LaunchedEffect
        }
        // Restore focus only once the window is focused and a frame has passed.
        snapshotFlow { windowInfo.isWindowFocused }.first { it }
        // Waiting one frame lets buttons recomposed after a state change attach their requesters
        // before focus is requested.
        withFrameNanos {}
        val requester = when (target) {
            is AccountFocusTarget.Device -> if (devices.any { it.id == target.id }) {
                revokeRequesters[target.id]
            } else {
                initialFocusRequester
            }
            AccountFocusTarget.Logout -> initialFocusRequester
        }
        // requestFocus can throw when the requester is not attached to a composed node;
        // runCatching swallows that so the effect still clears the target.
        runCatching { requester?.requestFocus() }
        // Clearing the target stops later key changes from moving focus again.
        focusTarget = null
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = profile.displayName,
            color = colors.textPrimary,
        )
        Text(
            text = "Аккаунт подключён",
            color = colors.textSecondary,
        )
        devices.forEach { device ->
            val requester = revokeRequesters.getOrPut(device.id) { FocusRequester() }
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Below 480dp the device name is stacked above its button; otherwise both share a
                // row and the name takes the remaining width.
                if (maxWidth < 480.dp) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = device.name,
                            color = colors.textPrimary,
                        )
                        RevokeButton(
                            requester = requester,
                            busy = busy,
                            onClick = {
                                pendingAction = PendingAccountAction.Revoke(
                                    deviceId = device.id,
                                    deviceName = device.name,
                                )
                            },
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = device.name,
                            modifier = Modifier.weight(1f),
                            color = colors.textPrimary,
                        )
                        RevokeButton(
                            requester = requester,
                            busy = busy,
                            onClick = {
                                pendingAction = PendingAccountAction.Revoke(device.id, device.name)
                            },
                        )
                    }
                }
            }
        }
        // This button owns initialFocusRequester, so it is the fallback target for a removed
        // device and the target after a dismissed logout.
        KinSecondaryButton(
            onClick = { pendingAction = PendingAccountAction.Logout },
            modifier = Modifier.focusRequester(initialFocusRequester),
            enabled = !busy,
        ) {
            Text(text = "Выйти")
        }
    }
    // The dialog is shown whenever an action is pending; title, message and confirm label are
    // chosen per action type.
    pendingAction?.let { action ->
        val title = when (action) {
            is PendingAccountAction.Revoke -> "Отключить устройство?"
            PendingAccountAction.Logout -> "Выйти из аккаунта?"
        }
        val message = when (action) {
            is PendingAccountAction.Revoke -> "Отключить «${action.deviceName}» от аккаунта?"
            PendingAccountAction.Logout -> "Для следующего входа на этом устройстве потребуется Telegram."
        }
        val confirmLabel = when (action) {
            is PendingAccountAction.Revoke -> "Отключить"
            PendingAccountAction.Logout -> "Выйти"
        }
        AccountActionConfirmation(
            title = title,
            message = message,
            confirmLabel = confirmLabel,
            busy = busy,
            onConfirm = {
                pendingAction?.let { confirmed ->
                    pendingAction = null
                    when (confirmed) {
                        is PendingAccountAction.Revoke -> {
                            focusTarget = AccountFocusTarget.Device(confirmed.deviceId)
                            onRevoke(confirmed.deviceId)
                        }
                        PendingAccountAction.Logout -> {
                            // Logout sets no focus target, so the effect does not move focus
                            // afterwards.
                            focusTarget = null
                            onLogout()
                        }
                    }
                }
            },
            onDismiss = {
                pendingAction?.let { rejected ->
                    pendingAction = null
                    // Dismissing sends focus back to the button that opened the dialog.
                    focusTarget = when (rejected) {
                        is PendingAccountAction.Revoke -> AccountFocusTarget.Device(rejected.deviceId)
                        PendingAccountAction.Logout -> AccountFocusTarget.Logout
                    }
                }
            },
        )
    }
}

/**
 * Disabled while busy; the passed requester lets the card's effect return focus to this device's
 * button.
 */
@Composable
private fun RevokeButton(
    requester: FocusRequester,
    busy: Boolean,
    onClick: () -> Unit,
) {
    KinSecondaryButton(
        onClick = onClick,
        modifier = Modifier.focusRequester(requester),
        enabled = !busy,
    ) {
        Text(text = "Отключить")
    }
}
