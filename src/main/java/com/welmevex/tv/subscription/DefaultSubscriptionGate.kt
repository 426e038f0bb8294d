package com.welmevex.tv.subscription

/**
 * **Поведение подписки.**
 *
 * - `enforcePaywall = false` (по умолчанию) → [checkStatus] всегда [SubscriptionStatus.Active],
 * - `enforcePaywall = true` → [SubscriptionStatus.Active] только при сохранённых токенах.
 */
class DefaultSubscriptionGate(
    private val tokenStorage: TokenStorage,
    private val enforcePaywall: Boolean = false,
) : SubscriptionGate {

    override fun checkStatus(): SubscriptionStatus {
        if (!enforcePaywall) return SubscriptionStatus.Active
        return if (tokenStorage.hasTokens()) SubscriptionStatus.Active
        else SubscriptionStatus.NotSubscribed
    }

    /**
     * Мок активации 6-значного кода: сохраняет фиктивные токены.
     */
    override suspend fun activateCode(code: String, hwid: String): Result<Unit> {
        val normalized = code.trim()
        if (normalized.length != 6) {
            return Result.failure(IllegalArgumentException("Код должен состоять из 6 символов"))
        }
        tokenStorage.saveTokens(
            accessToken = "mock_access_${normalized}_${System.currentTimeMillis()}",
            refreshToken = "mock_refresh_${normalized}_${System.currentTimeMillis()}",
        )
        return Result.success(Unit)
    }
}
