/*
 * Renders the account panel of the settings screen and picks one view from the repository, the
 * account state holder and the access state: a build-configuration error, a connecting note, an
 * access-check view, a sign-in challenge, a profile, a loading note or a sign-in card. When
 * developer diagnostics are allowed, it also hosts an endpoint editor, and a confirmation dialog
 * is raised through pendingEndpointUrl before a change that needs a session reset. An entitlement
 * summary follows whenever access is not SIGNED_OUT. On TV, each main view asks for initial focus
 * once through AccountInitialFocusEffect, and all views share the same FocusRequester, so only the
 * branch in composition holds it.
 */
package com.welmevex.tv.account

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import com.welmevex.tv.account.components.AccountEndpointChangeButton
import com.welmevex.tv.account.components.AccountEndpointEditor
import com.welmevex.tv.account.components.AccountEndpointStatus
import com.welmevex.tv.account.components.AccountLoginCard
import com.welmevex.tv.account.components.AccountProfileCard
import com.welmevex.tv.subscription.EntitlementAccessDecision
import com.welmevex.tv.subscription.EntitlementAccessOwnerState
import com.welmevex.tv.subscription.accountEntitlementPresentation
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.focus.FocusTrace
import com.welmevex.tv.ui.focus.TraceComposition
import com.welmevex.tv.ui.theme.Kin4ikTheme

@Composable
fun AccountSection(
    repository: AccountRepository?,
    accountApiUrl: String,
    onSaveAccountApiUrl: (String, Boolean) -> Unit,
    allowEndpointOverride: Boolean = false,
    initialFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    accountStateHolder: AccountStateHolder? = null,
    accessState: AccountAccessState = AccountAccessState.SIGNED_IN,
    entitlementState: EntitlementAccessOwnerState? = null,
    entitlementDecision: EntitlementAccessDecision? = null,
    onRetryEntitlement: () -> Unit = {},
    onDisableDeveloperDiagnostics: () -> Unit = {}
) {
    val colors = Kin4ikTheme.colors
    val context = LocalContext.current
    val layout = LocalAdaptiveLayout.current
    // Everything endpoint-related hinges on this flag: the diagnostics header, the editor, and
    // every change button.
    val showEndpointEditor = shouldShowAccountEndpointEditor(
        profile = "configured",
        developerDiagnosticsEnabled = allowEndpointOverride
    )
    // Keyed on the URL and the editor flag, so a saved URL or turning diagnostics off recreates
    // this as false and closes the editor without an explicit reset.
    var editingUrl by remember(accountApiUrl, showEndpointEditor) { mutableStateOf(false) }
    // Keyed on the repository so a stale Telegram error does not carry over to a new repository.
    var telegramMessage by remember(repository) { mutableStateOf<String?>(null) }
    // Not keyed, so a pending confirmation survives URL or repository changes until it is
    // confirmed or dismissed.
    var pendingEndpointUrl by remember { mutableStateOf<String?>(null) }
    // Only active while editing, so Back closes the editor instead of leaving the screen.
    BackHandler(enabled = editingUrl) { editingUrl = false }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(18.dp))
            .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Аккаунт", color = colors.textPrimary)
        if (showEndpointEditor) {
            Text("Диагностика разработчика", color = colors.textSecondary)
            AccountEndpointStatus(accountApiUrl)
            KinSecondaryButton(onClick = onDisableDeveloperDiagnostics) {
                Text("Вернуть защищённый production endpoint")
            }
        }
        // The editor branch comes first and replaces every other view, including the configuration
        // error for a null repository.
        if (showEndpointEditor && editingUrl) {
            TraceComposition("account.endpointEditor")
            AccountInitialFocusEffect(
                isTv = layout.isTv,
                requester = initialFocusRequester,
                target = "account.endpointEditor"
            )
            AccountEndpointEditor(
                accountApiUrl = accountApiUrl, onSave = { input ->
                    val hasSession = repository?.hasSession() == true
                    val decision = endpointChangeDecision(
                        current = accountApiUrl,
                        requested = input,
                        hasSession = hasSession,
                        confirmed = false
                    )
                    if (decision == EndpointChangeDecision.CONFIRM_SESSION_RESET) {
                        // The editor stays open here; only the dialog's confirm button closes it,
                        // so dismissing the dialog returns to the typed URL.
                        pendingEndpointUrl = normalizeAccountEndpoint(input)
                    } else {
                        // Passes false as the second argument; the dialog's confirm path passes
                        // true for the same callback.
                        onSaveAccountApiUrl(input, false)
                        editingUrl = false
                    }
                },
                onCancel = { editingUrl = false },
                initialFocusRequester = initialFocusRequester
            )
        } else if (repository == null) {
            Text(
                "Ошибка конфигурации сборки: сервер авторизации не задан или имеет неверный HTTPS-адрес.",
                color = colors.warning
            )
            // The change button is the only control in this branch, so it carries
            // initialFocusRequester. No focus effect runs here, so focus is not requested
            // automatically.
            if (showEndpointEditor) {
                AccountEndpointChangeButton(
                    onClick = { editingUrl = true },
                    modifier = Modifier.focusRequester(initialFocusRequester)
                )
            }
        } else if (accountStateHolder == null) {
            // Repository exists but the holder is not ready yet, so there is nothing to collect
            // state from.
            Text("Подключение аккаунта…", color = colors.textSecondary)
        } else {
            val holder = accountStateHolder
            val state by holder.state.collectAsState()
            state.message?.let { Text(it, color = colors.warning) }
            telegramMessage?.let { Text(it, color = colors.warning) }
            // A challenge is shown only when signed out or signed in. A profile is shown only when
            // signed in. Any other access state hides both, even if the holder still keeps them.
            val challenge = state.challenge.takeIf {
                accessState == AccountAccessState.SIGNED_OUT || accessState == AccountAccessState.SIGNED_IN
            }
            val profile = state.profile.takeIf { accessState == AccountAccessState.SIGNED_IN }
            // Clears the Telegram error whenever the challenge URI changes, including when the
            // challenge disappears.
            LaunchedEffect(challenge?.verificationUri) { telegramMessage = null }
            // While access is being checked, only the endpoint button (if any) is shown, and it
            // takes the shared focus requester.
            if (accessState == AccountAccessState.CHECKING) {
                if (showEndpointEditor) {
                    AccountEndpointChangeButton(
                        onClick = { editingUrl = true },
                        modifier = Modifier.focusRequester(initialFocusRequester)
                    )
                }
            } else if (accessState == AccountAccessState.TEMPORARILY_UNAVAILABLE) {
                // No focus requester here, unlike the CHECKING branch.
                if (showEndpointEditor) {
                    AccountEndpointChangeButton(
                        onClick = { editingUrl = true }
                    )
                }
            } else if (challenge != null) {
                TraceComposition("account.challenge")
                AccountInitialFocusEffect(
                    isTv = layout.isTv,
                    requester = initialFocusRequester,
                    target = "account.challenge.cancel"
                )
                AccountLoginCard(
                    challenge = challenge,
                    secondsLeft = state.secondsRemaining,
                    busy = state.isLoading,
                    onStart = { holder.start(Build.MODEL.take(80)) },
                    onCancel = holder::cancel,
                    onOpenTelegram = {
                        telegramMessage = if (
                            openAccountTelegram(context, challenge.verificationUri)
                        ) {
                            null
                        } else {
                            "Не удалось открыть Telegram. Используйте QR-код или код вручную."
                        }
                    },
                    onRetry = null,
                    initialFocusRequester = initialFocusRequester
                )
            } else if (profile != null) {
                TraceComposition("account.profile")
                AccountInitialFocusEffect(
                    isTv = layout.isTv,
                    requester = initialFocusRequester,
                    target = "account.profile"
                )
                // Keying on repository and profile discards the card's remembered state whenever
                // either one changes.
                key(repository, profile) {
                    AccountProfileCard(
                        profile = profile,
                        devices = state.devices,
                        busy = state.isLoading,
                        onRevoke = holder::revoke,
                        onLogout = holder::logout,
                        initialFocusRequester = initialFocusRequester
                    )
                }
            } else if (
                accessState == AccountAccessState.SIGNED_IN &&
                repository.hasSession() &&
                (state.isLoading || state.message == null)
            ) {
                Text("Загружаем профиль аккаунта…", color = colors.textSecondary)
            } else {
                TraceComposition("account.login")
                AccountInitialFocusEffect(
                    isTv = layout.isTv,
                    requester = initialFocusRequester,
                    target = "account.login"
                )
                AccountLoginCard(
                    challenge = null,
                    secondsLeft = state.secondsRemaining,
                    busy = state.isLoading,
                    onStart = { holder.start(Build.MODEL.take(80)) },
                    onCancel = holder::cancel,
                    onOpenTelegram = {},
                    onRetry = holder::reload.takeIf {
                        accessState == AccountAccessState.SIGNED_IN &&
                            state.message != null &&
                            repository.hasSession()
                    },
                    initialFocusRequester = initialFocusRequester
                )
            }
            // The two excluded states already render their own button above, so this trailing
            // button avoids a duplicate. It is disabled while a request is loading.
            if (
                showEndpointEditor &&
                accessState != AccountAccessState.CHECKING &&
                accessState != AccountAccessState.TEMPORARILY_UNAVAILABLE
            ) {
                AccountEndpointChangeButton(
                    enabled = !state.isLoading,
                    onClick = { editingUrl = true }
                )
            }
        }
        // Placed after the whole branch chain, so the summary also appears with the editor open or
        // with a null repository, as long as access is not SIGNED_OUT.
        if (
            accessState != AccountAccessState.SIGNED_OUT &&
            entitlementState != null
        ) {
            AccountEntitlementSummary(
                state = entitlementState,
                decision = entitlementDecision,
                onRetry = onRetryEntitlement
            )
        }
    }
    // Shown outside the panel as a Dialog whenever a normalized URL is waiting for confirmation.
    // Dismissing only clears the pending URL.
    pendingEndpointUrl?.let { targetUrl ->
        Dialog(onDismissRequest = { pendingEndpointUrl = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surface, RoundedCornerShape(18.dp))
                    .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("Сменить сервер авторизации?", color = colors.textPrimary)
                Text(
                    "Смена завершит текущую серверную сессию на этом устройстве. " +
                        "Локальная библиотека и настройки останутся сохранены.",
                    color = colors.textSecondary
                )
                KinSecondaryButton(
                    onClick = { pendingEndpointUrl = null }
                ) {
                    Text("Отмена")
                }
                // Saves with true, then clears the pending URL and closes the editor in the same
                // click.
                KinPrimaryButton(
                    onClick = {
                        onSaveAccountApiUrl(targetUrl, true)
                        pendingEndpointUrl = null
                        editingUrl = false
                    }
                ) {
                    Text("Сменить и выйти")
                }
            }
        }
    }
}

/**
 * Draws the access block from accountEntitlementPresentation; optional lines appear only for
 * non-null fields. The detail text turns to the warning colour when a retry is offered.
 */
@Composable
private fun AccountEntitlementSummary(
    state: EntitlementAccessOwnerState,
    decision: EntitlementAccessDecision?,
    onRetry: () -> Unit
) {
    val colors = Kin4ikTheme.colors
    val presentation = accountEntitlementPresentation(state, decision)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceElevated, RoundedCornerShape(14.dp))
            .border(1.dp, colors.outline, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Доступ", color = colors.textSecondary)
        Text(presentation.title, color = colors.textPrimary)
        presentation.trialRemaining?.let {
            Text("Осталось: $it", color = colors.focusAccent)
        }
        presentation.endsAt?.let {
            Text("Действует до: $it", color = colors.textPrimary)
        }
        presentation.detail?.let {
            Text(
                it,
                color = if (presentation.showRetry) colors.warning else colors.textSecondary
            )
        }
        if (presentation.showRetry) {
            // The button stays visible but disabled during a refresh, and its label switches to
            // the checking text.
            KinPrimaryButton(
                onClick = onRetry,
                enabled = !state.isRefreshing
            ) {
                Text(
                    if (state.isRefreshing) {
                        "Проверяем доступ…"
                    } else {
                        "Повторить проверку доступа"
                    }
                )
            }
        }
    }
}

/**
 * Requests focus for the branch that just entered composition. LaunchedEffect(Unit) runs once per
 * entry, so leaving a branch and entering it again repeats the request. Each attempt and its
 * outcome are logged through FocusTrace under the given target name.
 */
@Composable
private fun AccountInitialFocusEffect(
    isTv: Boolean,
    requester: FocusRequester,
    target: String
) {
    LaunchedEffect(Unit) {
        // Non-TV layouts skip the request entirely and log nothing.
        if (!isTv) {
            return@LaunchedEffect
        }
        // Wait one frame so the target is attached before requesting focus.
        withFrameNanos {}
        FocusTrace.request(target, "attempt")
        // Any exception from requestFocus is caught and logged as "failed" with the exception's
        // simple class name, or "error" if it has none, instead of crashing the composition.
        runCatching { requester.requestFocus() }
            .onSuccess { FocusTrace.request(target, "complete", "returned") }
            .onFailure {
                FocusTrace.request(
                    target,
                    "failed",
                    error = it::class.simpleName ?: "error"
                )
            }
    }
}
