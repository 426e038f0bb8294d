/*
 * Renders a full-screen screen asking the user to update the app. It shows the policy message, the
 * installed version, an optional status line, one primary action chosen from the update state, and
 * a secondary action that runs the version policy check again. The composable holds no update
 * logic of its own: it reads VersionCheckSnapshot for the policy and installed version and
 * UpdateUiSnapshot for progress flags, and hands each button press to one of the caller's lambdas.
 * A single FocusRequester is attached to whichever primary button is chosen, and a LaunchedEffect
 * moves focus to it once.
 */
package com.welmevex.tv.versioncontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.updates.UpdateUiSnapshot
import com.welmevex.tv.updates.download.UpdateDownloadState

@Composable
fun VersionUpdateGate(
    snapshot: VersionCheckSnapshot,
    updateState: UpdateUiSnapshot,
    updatesEnabled: Boolean,
    onRetryPolicy: () -> Unit,
    onCheckUpdates: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onRetryUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onContinueUpdate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Kin4ikTheme.colors
    val policy = snapshot.policy
    // remember keeps one FocusRequester across recompositions, and exactly one branch of the when
    // below attaches it, so it always targets the primary button currently shown.
    val primaryFocusRequester = remember { FocusRequester() }

    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // tall content stays reachable on short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 48.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The inner column is capped at 720dp, so text and buttons stay centered rather than
        // stretching across a wide TV screen.
        Column(
            modifier = Modifier.widthIn(max = 720.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                text = "Необходимо обновить kin4ik",
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )
            // takeIf turns a blank message into null, so the built-in fallback text is used both
            // when there is no policy and when its message is empty or whitespace.
            Text(
                text = policy?.message?.takeIf { it.isNotBlank() }
                    ?: "Эта версия приложения больше не поддерживается. Установите актуальную версию, чтобы продолжить.",
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Example: name "1.4.0", code 140 and a policy with minimumVersionCode 150 produce "…
            // 1.4.0 (140) · … 150". With a null policy, the suffix after the code is an empty
            // string.
            Text(
                text = "Установлено: ${snapshot.installedVersion.name} (${snapshot.installedVersion.code})" +
                    (policy?.let { " · Минимальная сборка: ${it.minimumVersionCode}" } ?: ""),
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The status line is only composed when it is non-blank, so an empty status adds no
            // gap to the spacedBy layout.
            if (updateState.status.isNotBlank()) {
                Text(
                    text = updateState.status,
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            when {
                // Branch order sets priority: continuing an install, then installing, then
                // retrying a failed transfer, then downloading, then checking. If several
                // conditions hold at once, only the first matching button appears.
                updateState.canContinueInstall -> {
                    KinPrimaryButton(
                        onClick = onContinueUpdate,
                        modifier = Modifier.focusRequester(primaryFocusRequester),
                        enabled = !updateState.busy,
                    ) { Text("Продолжить установку") }
                }

                updateState.canInstall -> {
                    KinPrimaryButton(
                        onClick = onInstallUpdate,
                        modifier = Modifier.focusRequester(primaryFocusRequester),
                        enabled = !updateState.busy,
                    ) { Text("Установить обновление") }
                }

                // The retry branch depends on the record's state rather than a flag. A null record
                // makes the comparison false, so control falls through to the later branches.
                updateState.record?.state == UpdateDownloadState.RETRYABLE_TRANSFER_FAILURE -> {
                    KinPrimaryButton(
                        onClick = onRetryUpdate,
                        modifier = Modifier.focusRequester(primaryFocusRequester),
                        enabled = !updateState.busy && !updateState.installPending,
                    ) { Text("Повторить загрузку") }
                }

                updateState.canDownload -> {
                    KinPrimaryButton(
                        onClick = onDownloadUpdate,
                        modifier = Modifier.focusRequester(primaryFocusRequester),
                        enabled = !updateState.busy && !updateState.installPending,
                    ) { Text("Скачать обновление") }
                }

                else -> {
                    // Checking needs updates to be enabled and nothing busy or pending. It is also
                    // disabled while the record is in one of the four listed states. A null
                    // record's state is not in that set, so a missing record never disables the
                    // button.
                    KinPrimaryButton(
                        onClick = onCheckUpdates,
                        modifier = Modifier.focusRequester(primaryFocusRequester),
                        enabled = updatesEnabled &&
                            !updateState.busy &&
                            !updateState.installPending &&
                            updateState.record?.state !in setOf(
                                UpdateDownloadState.QUEUED,
                                UpdateDownloadState.DOWNLOADING,
                                UpdateDownloadState.TRANSFER_COMPLETE,
                                UpdateDownloadState.ARTIFACT_VERIFIED,
                            ),
                    ) { Text("Проверить обновления") }
                }
            }

            // The secondary button is always shown and is disabled only while busy, whichever
            // primary action is chosen.
            KinSecondaryButton(
                onClick = onRetryPolicy,
                enabled = !updateState.busy,
            ) { Text("Проверить снова") }
        }
    }

    // The Unit key runs this once when the gate enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // runCatching swallows any exception requestFocus throws, for example when the requester
        // has not yet been attached to a focusable node.
        runCatching { primaryFocusRequester.requestFocus() }
    }
}
