/*
 * Handles a chosen profile: it activates the account library for that user id when a repository
 * exists, then seeds the account flow's state holder with the profile.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.AppContainer
import com.welmevex.tv.account.AccountFlowOwner
import com.welmevex.tv.account.AccountProfile

private class ProfileActivationHandler(
    private val appContainer: AppContainer,
    private val accountFlowOwner: AccountFlowOwner
) : (AccountProfile) -> Unit {
    override fun invoke(profile: AccountProfile) {
        // A null repository skips activation, but seeding below still runs; a null state holder
        // skips seeding.
        appContainer.accountRepository?.let { accountRepository ->
            appContainer.accountLibrary.activate(
                endpoint = appContainer.accountApiUrl,
                userId = profile.id,
                repo = accountRepository
            )
        }
        accountFlowOwner.stateHolder?.seedVerifiedProfile(profile)
    }
}
