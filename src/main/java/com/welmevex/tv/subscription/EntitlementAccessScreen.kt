/*
 * Renders the full-screen notice shown when subscription access is being checked, could not be
 * checked, or is not currently active. EntitlementAccessScreen picks its title and message from
 * the verification state first and the access decision second. Failed checks get their text from
 * entitlementAccessErrorMessage, which uses an explicit failure or falls back on the HTTP status.
 * formatTrialRemaining turns a remaining trial time in seconds into a short day, hour and minute
 * label. The action column offers retry, account and a payment slot that the caller can fill or
 * leave to a disabled placeholder.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.common.KinPrimaryButton
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.theme.Kin4ikTheme

/**
 * While a refresh runs, the retry button is disabled, and the progress wording returned here still
 * tells the user why it cannot be pressed.
 */
internal fun entitlementRetryLabel(isRefreshing: Boolean): String =
    if (isRefreshing) "Проверяем доступ…" else "Повторить проверку"

/**
 * isRefreshing defaults to whether verification is CHECKING, but callers can pass it separately to
 * control the retry button apart from the title and message.
 */
@Composable
fun EntitlementAccessScreen(
    decision: EntitlementAccessDecision?,
    verification: EntitlementVerification,
    errorStatus: Int?,
    onRetry: () -> Unit,
    onAccount: () -> Unit,
    modifier: Modifier = Modifier,
    isRefreshing: Boolean = verification == EntitlementVerification.CHECKING,
    failure: EntitlementAccessFailure? = null,
    paymentContent: (@Composable () -> Unit)? = null
) {
    val adaptive = LocalAdaptiveLayout.current
    val isTouch = adaptive.isTouch
    val colors = Kin4ikTheme.colors

    // Verification is tested before the decision, so a leftover decision never hides the CHECKING
    // or UNAVAILABLE text. A null decision, or any access value other than SCHEDULED or REVOKED,
    // falls through to the trial-ended text.
    val (title, message) = when {
        verification == EntitlementVerification.CHECKING ->
            "Проверяем доступ" to "Подключаемся к серверу подписок."
        verification == EntitlementVerification.UNAVAILABLE ->
            "Не удалось проверить доступ" to entitlementAccessErrorMessage(failure, errorStatus)
        decision?.access == EntitlementAccess.SCHEDULED ->
            "Доступ начнётся позже" to
                "Продление уже учтено. Повторите проверку в начале периода."
        decision?.access == EntitlementAccess.REVOKED ->
            "Доступ отозван" to
                "Свяжитесь с администратором, чтобы уточнить состояние доступа."
        else ->
            "Пробный период завершён" to
                "Активного доступа сейчас нет."
    }

    // The outer padding is 20dp on touch layouts and 48dp otherwise, and the card is centred
    // within it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(if (isTouch) 20.dp else 48.dp),
        contentAlignment = Alignment.Center
    ) {
        // The card is capped at 720dp wide and scrolls vertically, so long messages and payment
        // content stay reachable when the screen is short.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .background(
                    colors.surface,
                    RoundedCornerShape(24.dp)
                )
                .padding(if (isTouch) 20.dp else 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineLarge,
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.textSecondary,
                textAlign = TextAlign.Center
            )

            // The remaining-trial line appears only for an ACTIVE decision with a positive value,
            // so null, zero or negative seconds hide it.
            val trialRemaining = decision?.trialRemainingSeconds
            if (trialRemaining != null && trialRemaining > 0 &&
                decision?.access == EntitlementAccess.ACTIVE
            ) {
                Text(
                    text = "Осталось пробного периода: ${formatTrialRemaining(trialRemaining)}",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.focusAccent,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                KinPrimaryButton(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isRefreshing
                ) {
                    Text(
                        text = entitlementRetryLabel(isRefreshing),
                        modifier = if (isRefreshing) {
                            // A polite live region makes accessibility services announce the
                            // progress label once the current speech ends, without interrupting
                            // it.
                            Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                        } else {
                            Modifier
                        }
                    )
                }
                KinSecondaryButton(
                    onClick = onAccount,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Аккаунт")
                }
                // Content supplied by the caller replaces a disabled placeholder button whose
                // click handler does nothing.
                if (paymentContent != null) {
                    paymentContent()
                } else {
                    KinSecondaryButton(
                        onClick = {},
                        enabled = false,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Оплата через администратора на этапе 4")
                    }
                }
            }
        }
    }
}

/**
 * Worked example: 3661 s rounds up to 62 minutes, which is 0 days, 1 hour and 2 minutes, so the
 * hour-and-minute form is returned. 90061 s rounds up to 1502 minutes, which is 1 day, 1 hour and
 * 2 minutes, but the day form drops the minutes. A value of 1 s shows as one minute.
 */
fun formatTrialRemaining(seconds: Long): String {
    // Negative input is clamped to zero, so it yields the zero-minute label instead of negative
    // parts.
    val safe = seconds.coerceAtLeast(0)
    // Round up to whole minutes.
    val minutes = (safe + 59) / 60
    val days = minutes / (24 * 60)
    val hours = (minutes % (24 * 60)) / 60
    val mins = minutes % 60
    return when {
        days > 0 -> "$days дн. $hours ч."
        hours > 0 -> "$hours ч. $mins мин."
        else -> "$mins мин."
    }
}

internal fun entitlementAccessErrorMessage(
    failure: EntitlementAccessFailure?,
    errorStatus: Int?
): String {
    // An explicit failure always wins over the status. Without one, a status is mapped: 503 falls
    // in the 500..599 range and gives SERVICE_UNAVAILABLE, while a null status or any unlisted
    // code such as 400 gives NETWORK. UNKNOWN is reached only when a caller passes it as an
    // explicit failure.
    val effectiveFailure = failure ?: when (errorStatus) {
        401 -> EntitlementAccessFailure.SESSION
        403 -> EntitlementAccessFailure.FORBIDDEN
        404 -> EntitlementAccessFailure.INCOMPATIBLE_SERVER
        in 500..599 -> EntitlementAccessFailure.SERVICE_UNAVAILABLE
        else -> EntitlementAccessFailure.NETWORK
    }
    // As a when expression over the enum, this must cover every constant, so adding a new failure
    // value will not compile until it has a message here.
    return when (effectiveFailure) {
        EntitlementAccessFailure.NETWORK ->
            "Не удалось подключиться к серверу. Проверьте интернет и повторите попытку."
        EntitlementAccessFailure.SERVICE_UNAVAILABLE ->
            "Сервис доступа временно недоступен. Аккаунт сохранён; повторите попытку позже."
        EntitlementAccessFailure.INCOMPATIBLE_SERVER ->
            "Этот сервер не поддерживает проверку доступа. Аккаунт сохранён; повторите попытку позже."
        EntitlementAccessFailure.FORBIDDEN ->
            "Сервер пока не подтвердил доступ. Аккаунт сохранён; повторите попытку."
        EntitlementAccessFailure.SESSION ->
            "Сервер не подтвердил сессию. Аккаунт сохранён; повторите проверку."
        EntitlementAccessFailure.UNKNOWN ->
            "Сервис вернул ошибку проверки доступа. Аккаунт сохранён; повторите попытку."
    }
}
