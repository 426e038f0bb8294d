package com.welmevex.tv.ui

import com.welmevex.tv.data.model.TranslationOption

/** Outcome of resolving the player source for a restored player screen. */
sealed interface RestoredPlayerSource {
    data class Ready(
        val title: String,
        val iframeUrl: String,
        val posterUrl: String,
        val translations: List<TranslationOption>,
        val preferredTranslation: TranslationOption?,
    ) : RestoredPlayerSource

    /**
     * A payload-free singleton, so callers cannot tell why resolution failed.
     */
    data object Unavailable : RestoredPlayerSource
}
