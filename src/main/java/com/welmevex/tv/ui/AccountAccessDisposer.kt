/*
 * Closes the wrapped account access owner when the Compose effect that returned this result is
 * disposed.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.welmevex.tv.account.AccountAccessOwner

class AccountAccessDisposer(private val accountAccessOwner: AccountAccessOwner) :
    DisposableEffectResult {
    override fun dispose() {
        accountAccessOwner.close()
    }
}
