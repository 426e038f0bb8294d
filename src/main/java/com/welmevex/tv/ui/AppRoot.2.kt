package com.welmevex.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun RootExitBackHandlers(
    isTv: Boolean,
    protectedContent: Boolean,
    catalogRoot: Boolean,
    restrictedRoot: Boolean,
    restrictedSettings: Boolean,
    onReturnToRestriction: () -> Unit,
    onExit: () -> Unit
) {
    var showExitConfirmation by remember { mutableStateOf(false) }
    val exitConfirmationAvailable = isTv &&
        ((protectedContent && catalogRoot) || restrictedRoot)

    // Clears a stale request so the dialog does not reappear when availability returns.
    LaunchedEffect(exitConfirmationAvailable) {
        if (!exitConfirmationAvailable) {
            showExitConfirmation = false
        }
    }

    // Swallows back presses while the content is not protected.
    BackHandler(!protectedContent) { }
    BackHandler(isTv && restrictedSettings) {
        onReturnToRestriction()
    }
    // Registered last, so when enabled it takes the press before both handlers above.
    BackHandler(exitConfirmationAvailable) {
        showExitConfirmation = true
    }

    // Availability is rechecked so the dialog disappears at once, before the effect above clears
    // the flag.
    if (showExitConfirmation && exitConfirmationAvailable) {
        ExitConfirmationDialog(
            onDismiss = { showExitConfirmation = false },
            onConfirm = {
                showExitConfirmation = false
                onExit()
            }
        )
    }
}
