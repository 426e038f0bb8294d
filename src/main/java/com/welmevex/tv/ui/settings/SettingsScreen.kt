package com.welmevex.tv.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.R
import com.welmevex.tv.account.AccountAccessState
import com.welmevex.tv.account.AccountRepository
import com.welmevex.tv.account.AccountSection
import com.welmevex.tv.account.AccountStateHolder
import com.welmevex.tv.account.DeveloperDiagnosticsPolicy
import com.welmevex.tv.account.components.AccountAccessNotice
import com.welmevex.tv.data.library.sync.AccountLibraryCoordinator
import com.welmevex.tv.data.stream.WebViewStreamResolver
import com.welmevex.tv.subscription.EntitlementAccessDecision
import com.welmevex.tv.subscription.EntitlementAccessOwnerState
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.focus.FocusTrace
import com.welmevex.tv.ui.focus.traceFocus
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.updates.UpdateProgressPolicy
import com.welmevex.tv.updates.UpdateUiSnapshot
import com.welmevex.tv.updates.download.UpdateDownloadState

import kotlinx.coroutines.launch

/**
 * Settings screen for TV and touch layouts. Every dependency is optional: a null account library
 * hides the sync-problem block and its dialog, and the callbacks default to no-ops.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    accountRepository: AccountRepository? = null,
    accountStateHolder: AccountStateHolder? = null,
    accountApiUrl: String = "",
    accountLibrary: AccountLibraryCoordinator? = null,
    onSaveAccountApiUrl: (String, Boolean) -> Unit = { _, _ -> },
    developerDiagnosticsEnabled: Boolean = false,
    onEnableDeveloperDiagnostics: () -> Unit = {},
    onDisableDeveloperDiagnostics: () -> Unit = {},
    accessState: AccountAccessState = AccountAccessState.SIGNED_IN,
    onRetryAccountAccess: () -> Unit = {},
    entitlementState: EntitlementAccessOwnerState? = null,
    entitlementDecision: EntitlementAccessDecision? = null,
    onRetryEntitlement: () -> Unit = {},
    updateState: UpdateUiSnapshot = UpdateUiSnapshot(),
    updatesEnabled: Boolean = false,
    onCheckUpdates: () -> Unit = {},
    onDownloadUpdate: () -> Unit = {},
    onRetryUpdate: () -> Unit = {},
    onCancelUpdate: () -> Unit = {},
    onInstallUpdate: () -> Unit = {},
    onContinueUpdate: () -> Unit = {},
    showBackButton: Boolean = true,
    modifier: Modifier = Modifier
) {
    val colors = Kin4ikTheme.colors
    val spacing = Kin4ikTheme.dimensions
    val adaptive = LocalAdaptiveLayout.current
    val isTouch = adaptive.isTouch

    val backFocus = remember { FocusRequester() }
    val accountFocus = remember { FocusRequester() }
    val accountAccessFocus = remember { FocusRequester() }
    // Tap count lives only while the screen stays composed. Leaving settings starts it again from
    // zero.
    var developerDiagnosticsTapCount by remember { mutableIntStateOf(0) }
    var showDeveloperDiagnosticsConfirm by remember { mutableStateOf(false) }
    var showConflictResetConfirm by remember { mutableStateOf(false) }
    var importNotice by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // A missing coordinator and a false flow value both give false. The flow is only collected
    // when a coordinator is passed.
    val hasLibraryProblems = accountLibrary?.hasProblems?.collectAsState()?.value == true

    // Keyed on accessState, so focus moves again each time access changes. Touch layouts skip this
    // because there is no D-pad focus to place. When access is temporarily unavailable, focus goes
    // to the notice's retry control instead of the account section.
    LaunchedEffect(accessState) {
        if (!isTouch) {
            val target =
                if (accessState == AccountAccessState.TEMPORARILY_UNAVAILABLE) accountAccessFocus else accountFocus
            // requestFocus throws if the requester is not attached to a focusable node yet.
            // Catching it records a failed trace instead of crashing the screen.
            try {
                FocusTrace.request("settings.account", "attempt")
                target.requestFocus()
                FocusTrace.request("settings.account", "complete", "returned")
            } catch (_: Exception) {
                FocusTrace.request("settings.account", "failed", reason = "Exception")
            }
        }
    }

    // Padding comes after verticalScroll, so the padding sits inside the scrolled content and
    // scrolls with it. It is not a fixed frame. Touch layouts use the smaller spacing.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = if (isTouch) spacing.spaceSm else spacing.spaceXxl,
                vertical = if (isTouch) spacing.spaceMd else spacing.spaceXl
            ),
        verticalArrangement = Arrangement.spacedBy(28.dp)
    ) {
        Text(
            text = stringResource(R.string.settings),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = colors.textPrimary
        )

        // accountFocus is passed here, and the LaunchedEffect above targets it. The section must
        // attach it, or the focus request lands in the catch branch.
        AccountSection(
            accountRepository,
            accountApiUrl,
            onSaveAccountApiUrl,
            developerDiagnosticsEnabled,
            accountFocus,
            accountStateHolder = accountStateHolder,
            accessState = accessState,
            entitlementState = entitlementState,
            entitlementDecision = entitlementDecision,
            onRetryEntitlement = onRetryEntitlement,
            onDisableDeveloperDiagnostics = onDisableDeveloperDiagnostics
        )
        // accountAccessFocus is the target when access is temporarily unavailable. The notice must
        // attach it in that state for focus to land.
        AccountAccessNotice(
            accessState = accessState,
            onRetryAccountAccess = onRetryAccountAccess,
            focusRequester = accountAccessFocus
        )

        // The sync-problem block needs a signed-in state, a coordinator and a reported problem.
        // Signing out hides it even if problems remain.
        if (accessState == AccountAccessState.SIGNED_IN && accountLibrary != null && hasLibraryProblems) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Не удалось синхронизировать изменения библиотеки.",
                    color = Kin4ikTheme.colors.textSecondary
                )
                KinSecondaryButton(
                    onClick = { showConflictResetConfirm = true }
                ) { }
            }
        }
        importNotice?.let { notice ->
            Text(
                text = notice,
                style = MaterialTheme.typography.bodySmall,
                color = colors.textSecondary
            )
        }
        // About section — card
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(18.dp))
                .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
                .padding(if (isTouch) spacing.spaceMd else 28.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                // Header
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(colors.surfaceElevated, RoundedCornerShape(12.dp))
                            .border(1.dp, colors.outline, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_home),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = colors.focusAccent
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "Приложение",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary
                        )
                        Text(
                            text = "Кин4ик TV",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                            color = colors.textPrimary
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.outline.copy(alpha = 0.6f))
                )

                // App version
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(colors.surfaceElevated.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                            .border(1.dp, colors.outline, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_settings),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = colors.textSecondary
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "Версия приложения",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary
                        )
                        Text(
                            text = "1.0.10 (сборка 11)",
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.Medium,
                            color = colors.textPrimary,
                            modifier = Modifier.clickable(enabled = !developerDiagnosticsEnabled) {
                                // The prompt decision reads the count before this tap is added, so
                                // the threshold is checked against the previous value. Swapping
                                // these two lines would shift the prompt by one tap.
                                val shouldPrompt = DeveloperDiagnosticsPolicy.shouldPromptForEnable(developerDiagnosticsTapCount)
                                developerDiagnosticsTapCount = DeveloperDiagnosticsPolicy.nextTapCount(developerDiagnosticsTapCount)
                                if (shouldPrompt) showDeveloperDiagnosticsConfirm = true
                            }
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.outline.copy(alpha = 0.6f))
                )

                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = "Обновление приложения",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textPrimary
                    )
                    Text(
                        text = updateState.status,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.textSecondary
                    )
                    val record = updateState.record
                    val total = updateState.totalBytes
                    // Percent is shown only while downloading and when the total size is known and
                    // above zero. This keeps the division inside percent away from a zero or
                    // missing total.
                    if (record != null && total != null && total > 0L && record.state == UpdateDownloadState.DOWNLOADING) {
                        Text(
                            text = UpdateProgressPolicy.percent(record.downloadedBytes, total).toString() + "%",
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textPrimary
                        )
                    }
                    // Checking is blocked while busy, while an install is pending, or while the
                    // record is in any of the four in-flight states. With no record, `null !in
                    // set` is true, so checking stays allowed. This set must match the one that
                    // shows Cancel below. Otherwise there could be a state with neither Check nor
                    // Cancel, or both.
                    KinSecondaryButton(
                        onClick = onCheckUpdates,
                        enabled = updatesEnabled && !updateState.busy && !updateState.installPending && record?.state !in
                            setOf(
                                UpdateDownloadState.QUEUED,
                                UpdateDownloadState.DOWNLOADING,
                                UpdateDownloadState.TRANSFER_COMPLETE,
                                UpdateDownloadState.ARTIFACT_VERIFIED,
                            )
                    ) { }
                    // Download appears only when the snapshot allows it. It is still disabled
                    // during busy work or a pending install.
                    if (updateState.canDownload) {
                        KinSecondaryButton(
                            onClick = onDownloadUpdate,
                            enabled = !updateState.busy && !updateState.installPending
                        ) { }
                    }
                    // Retry is offered only for a transfer failure marked retryable. Other failure
                    // states show no retry button here.
                    if (record?.state == UpdateDownloadState.RETRYABLE_TRANSFER_FAILURE) {
                        KinSecondaryButton(
                            onClick = onRetryUpdate,
                            enabled = !updateState.busy && !updateState.installPending
                        ) { }
                    }
                    // Cancel covers the same four in-flight states that block checking. It is
                    // hidden once an install is pending, so a download handed to the installer
                    // cannot be cancelled from here.
                    if (record?.state in setOf(
                            UpdateDownloadState.QUEUED,
                            UpdateDownloadState.DOWNLOADING,
                            UpdateDownloadState.TRANSFER_COMPLETE,
                            UpdateDownloadState.ARTIFACT_VERIFIED,
                        ) && !updateState.installPending
                    ) {
                        KinSecondaryButton(onClick = onCancelUpdate, enabled = !updateState.busy) { }
                    }
                    // Install and continue-install are gated only by their own flags and busy.
                    // They ignore installPending, unlike the buttons above.
                    if (updateState.canInstall) {
                        KinSecondaryButton(
                            onClick = onInstallUpdate,
                            enabled = !updateState.busy
                        ) { }
                    }
                    if (updateState.canContinueInstall) {
                        KinSecondaryButton(
                            onClick = onContinueUpdate,
                            enabled = !updateState.busy
                        ) { }
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.outline.copy(alpha = 0.6f))
                )

                // CDN connection status
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // remember has no key, so cooldown is read once when this row enters
                    // composition. The indicator does not change while the screen stays open, even
                    // if the cooldown ends.
                    val cdnInCooldown = remember { WebViewStreamResolver.isInCdnCooldown() }
                    // The warning colour marks cooldown and the success colour marks available.
                    // The same colour tints the background, border and dot at different alphas.
                    val statusColor = if (cdnInCooldown) colors.warning else colors.success
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(statusColor.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                            .border(1.dp, statusColor.copy(alpha = 0.35f), RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .size(12.dp)
                                .background(statusColor, RoundedCornerShape(50))
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "Статус соединения с CDN",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary
                        )
                        Text(
                            text = if (cdnInCooldown) "Ограничение запросов (cooldown)" else "Доступен",
                            style = MaterialTheme.typography.bodyLarge,
                            color = statusColor,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }

        // Back button
        if (showBackButton) {
            // The back button exists only when showBackButton is true. The backFocus requester is
            // attached only in that case.
            KinSecondaryButton(
                onClick = onBack,
                modifier = Modifier
                    .focusRequester(backFocus)
                    .traceFocus("settings.back")
            ) { }
        }
    }

    // The dialog also requires the coordinator. If the coordinator becomes null while the flag is
    // still true, the dialog just stops showing. The flag is not reset.
    if (showConflictResetConfirm && accountLibrary != null) {
        Dialog(onDismissRequest = { showConflictResetConfirm = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surface, RoundedCornerShape(18.dp))
                    .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Конфликт общей библиотеки",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.textPrimary
                )
                Text(
                    text =
                    "Изменения на другом устройстве не совпали с локальными. Отменить все неподтверждённые " +
                        "локальные изменения и заново загрузить библиотеку с сервера? Перед отменой сохранится " +
                        "приватная резервная копия очереди. Уже отправленные на сервер изменения могут остаться в аккаунте.",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    KinSecondaryButton(onClick = { showConflictResetConfirm = false }) { }
                    // The dialog closes right after the coroutine is launched, without waiting for
                    // it to finish.
                    KinSecondaryButton(
                        onClick = {
                            coroutineScope.launch {
                            }
                            showConflictResetConfirm = false
                        }
                    ) { }
                }
            }
        }
    }

    // The dialog is suppressed once diagnostics are enabled, even if the flag was left true. This
    // avoids showing a second prompt after enabling.
    if (showDeveloperDiagnosticsConfirm && !developerDiagnosticsEnabled) {
        Dialog(onDismissRequest = { showDeveloperDiagnosticsConfirm = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surface, RoundedCornerShape(18.dp))
                    .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Включить диагностику разработчика?",
                    color = colors.textPrimary
                )
                Text(
                    "Режим показывает адрес сервера авторизации и позволяет изменить его. " +
                        "Обычные настройки скрывают эти данные.",
                    color = colors.textSecondary
                )
                KinSecondaryButton(onClick = { showDeveloperDiagnosticsConfirm = false }) { }
                // The flag is cleared before the enable callback runs, so the dialog closes even
                // if the callback triggers recomposition first.
                KinSecondaryButton(
                    onClick = {
                        showDeveloperDiagnosticsConfirm = false
                        onEnableDeveloperDiagnostics()
                    }
                ) {
                }
            }
        }
    }
}
