package com.welmevex.tv.account.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.theme.Kin4ikTheme
import kotlinx.coroutines.flow.first

/**
 * Shows a full-screen dialog with the title, the message and Cancel and confirm buttons. While
 * busy is true only the confirm button is disabled, so Cancel, Back and an outside tap still call
 * onDismiss.
 */
@Composable
fun AccountActionConfirmation(
    title: String,
    message: String,
    confirmLabel: String,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Kin4ikTheme.colors
    val isTv = LocalAdaptiveLayout.current.isTv
    // Remembered so the same requester lives across recompositions; it is handed to CancelButton,
    // whose modifier attaches it.
    val cancelFocusRequester = remember { FocusRequester() }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Read inside the Dialog, so it gives the dialog's own window rather than the host window.
        val dialogWindowInfo = LocalWindowInfo.current
        // On TV, move focus to Cancel once the dialog window has gained focus.
        LaunchedEffect(Unit) {
            // On non-TV layouts no initial focus is requested.
            if (!isTv) return@LaunchedEffect
            // Suspends until the window reports focus; if it is already focused, this returns at
            // once.
            snapshotFlow { dialogWindowInfo.isWindowFocused }.first { it }
            // Waits one frame so the Cancel button's focusRequester modifier is attached before
            // focus is requested.
            withFrameNanos {}
            cancelFocusRequester.requestFocus()
        }
        // With the platform default width turned off, this padding (32dp on TV, 16dp otherwise) is
        // the dialog's only margin.
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(if (isTv) 32.dp else 16.dp), contentAlignment = Alignment.Center) {
        Column {
            Text(title)
            Text(message)
            Row {
                CancelButton(focusRequester = cancelFocusRequester, onDismiss = onDismiss)
                ConfirmButton(label = confirmLabel, busy = busy, onConfirm = onConfirm)
            }
        }
        }
    }
}

@Composable
private fun CancelButton(focusRequester: FocusRequester, onDismiss: () -> Unit) {
    KinSecondaryButton(
        onClick = onDismiss,
        modifier = Modifier.focusRequester(focusRequester),
    ) {
        Text("Cancel")
    }
}

@Composable
private fun ConfirmButton(label: String, busy: Boolean, onConfirm: () -> Unit) {
    // Disabling while busy stops repeated onConfirm calls during a running action.
    KinSecondaryButton(onClick = onConfirm, enabled = !busy) {
        Text(label)
    }
}
