/*
 * Starts playback from a details screen. It first checks the current entitlement decision, then
 * mints a fresh entry token and stores it as the active one. Last, it pushes a player screen built
 * from the arguments, the details page URL, a token from beginExplicitPlayback and the new entry
 * token.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableState
import com.welmevex.tv.AppContainer
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.subscription.EntitlementAccessOwner

private class PlaybackStarter(
    private val entitlementAccessOwner: EntitlementAccessOwner,
    private val navigationState: NavigationRuntimeState,
    private val screen: Screen,
    private val appContainer: AppContainer,
    private val activePlaybackEntryToken: MutableState<Any?>
) : (String, String?, Long, List<TranslationOption>, String, TranslationOption?) -> Unit {
    override fun invoke(
        title: String,
        subtitle: String?,
        resumePositionMs: Long,
        translations: List<TranslationOption>,
        posterUrl: String,
        selectedTranslation: TranslationOption?
    ) {
        val decision = entitlementAccessOwner.currentDecision()
        // A null decision, or protectedAccessAllowed being anything but true, returns early:
        // nothing is pushed and the active token is not changed.
        if (decision?.protectedAccessAllowed != true) return
        // A plain new object is unique by identity, so each start gets a token that no other entry
        // shares.
        val entryToken = Any()
        activePlaybackEntryToken.value = entryToken
        navigationState.stack = navigationState.stack +
            Screen.Player(
                title,
                subtitle,
                (screen as Screen.Details).pageUrl,
                resumePositionMs,
                translations,
                posterUrl,
                selectedTranslation,
                null,
                appContainer.accountLibrary.beginExplicitPlayback(),
                entryToken
            )
    }
}
