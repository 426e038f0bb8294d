/*
 * Turns an owner's verification state and an optional access decision into display text for the
 * account entitlement screen. Signed-out and first-load checking states are resolved before the
 * decision is read. A missing decision gives a generic message, or a retry message when
 * verification is unavailable. Otherwise the access kind and entitlement source pick the title and
 * detail. Unavailable verification keeps the last confirmed values but shows a stale notice and
 * enables retry.
 */
package com.welmevex.tv.subscription

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal fun accountEntitlementPresentation(
    owner: EntitlementAccessOwnerState,
    decision: EntitlementAccessDecision?,
    zoneId: ZoneId = ZoneId.systemDefault(),
): AccountEntitlementPresentation = when {
    // Checked first, so signing out wins even when a decision is still present.
    owner.verification == EntitlementVerification.SIGNED_OUT -> AccountEntitlementPresentation("Войдите, чтобы проверить доступ")
    // A check with entitlements already loaded falls through, so a refresh keeps showing the
    // previous values.
    owner.verification == EntitlementVerification.CHECKING && owner.entitlements == null ->
        AccountEntitlementPresentation("Проверяем доступ…")
    decision == null -> AccountEntitlementPresentation(
        title = when (owner.verification) {
            EntitlementVerification.UNAVAILABLE -> "Не удалось проверить доступ"
            else -> "Состояние доступа пока неизвестно"
        },
        detail = when (owner.verification) {
            EntitlementVerification.UNAVAILABLE -> "Сессия сохранена. Проверьте интернет и повторите попытку."
            else -> null
        },
        showRetry = owner.verification == EntitlementVerification.UNAVAILABLE
    )
    else -> {
        // May be null, so the date and the source checks below tolerate missing entitlements.
        val entitlement = owner.entitlements?.entitlement
        val date = entitlement?.endsAt?.let { formatEntitlementDate(it, zoneId) }
        // The trial and manual branches must stay above plain ACTIVE, which would otherwise catch
        // them; any unlisted access value is shown as unconfirmed, not expired.
        val (title, detail) = when {
            entitlement?.source == "trial" && decision.access == EntitlementAccess.ACTIVE ->
                "Пробный период" to null
            decision.access == EntitlementAccess.ACTIVE && entitlement?.source == "manual" ->
                "Доступ продлён администратором" to "Срок показан по действующему продлению."
            decision.access == EntitlementAccess.ACTIVE -> "Доступ активен" to null
            decision.access == EntitlementAccess.SCHEDULED ->
                "Продление запланировано" to "Новый период начнётся в указанную дату."
            decision.access == EntitlementAccess.EXPIRED -> "Доступ истёк" to null
            decision.access == EntitlementAccess.REVOKED ->
                "Продление отозвано" to "Если это ошибка, обратитесь к администратору в Telegram."
            decision.access == EntitlementAccess.NONE -> "Активного доступа нет" to null
            else -> "Не удалось подтвердить доступ" to
                "Повторите проверку; неизвестное состояние не считается истечением."
        }
        // Applied through staleDetail ?: detail, so it overrides the branch's detail.
        val staleDetail = if (owner.verification == EntitlementVerification.UNAVAILABLE) {
            "Не удалось обновить состояние; показано последнее подтверждённое значение."
        } else null
        // trialRemaining is set only for an active trial, so a trial with EXPIRED access gives
        // null even when seconds are present.
        AccountEntitlementPresentation(
            title = title,
            detail = staleDetail ?: detail,
            trialRemaining = decision.trialRemainingSeconds
                ?.takeIf { entitlement?.source == "trial" && decision.access == EntitlementAccess.ACTIVE }
                ?.let { formatTrialRemaining(it) },
            endsAt = date,
            showRetry = owner.verification == EntitlementVerification.UNAVAILABLE
        )
    }
}

/**
 * For example, epoch 0 with zone UTC gives 01.01.1970 00:00.
 */
private fun formatEntitlementDate(epochSeconds: Long, zoneId: ZoneId): String =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        .withZone(zoneId).format(Instant.ofEpochSecond(epochSeconds))
