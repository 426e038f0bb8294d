/*
 * Decides whether a play request starts playback at once or first opens a pre-play dialog for
 * picking translation and quality. The caller owns all the Compose state holders, and these
 * functions only read and write them. startOrAsk is the entry point: it either records the start
 * position and seeds the dialog state through openPrePlayDialog, or it goes straight to
 * launchPlayback. The two dialog handlers keep the chosen translation and height consistent with
 * each other. The "preferred_quality_v2" preference is read when the dialog opens and written by
 * launchPlayback, so it carries the quality choice over between sessions.
 */
package com.welmevex.tv.ui.details

import androidx.compose.runtime.MutableState
import com.welmevex.tv.data.library.MediaRef
import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.data.stream.pickDefaultTranslation
import com.welmevex.tv.ui.player.PlayerPreferences

/**
 * Thin accessors over the state holders; writing .value on a MutableState is what makes Compose
 * recompose its readers.
 */
private fun readDetails(state: MutableState<MovieDetails>): MovieDetails = state.value
private fun writeDetails(state: MutableState<MovieDetails>, value: MovieDetails) { state.value = value }
private fun readLoaded(state: MutableState<Boolean>): Boolean = state.value
private fun writeLoaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readError(state: MutableState<Throwable?>): Throwable? = state.value
private fun writeError(state: MutableState<Throwable?>, value: Throwable?) { state.value = value }
private fun readQuality(state: MutableState<Int>): Int = state.value
private fun writeQuality(state: MutableState<Int>, value: Int) { state.value = value }
private fun readPrePlayOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writePrePlayOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMediaRefs(state: androidx.compose.runtime.State<List<MediaRef>>): List<MediaRef> = state.value
private fun readSeriesInfo(state: MutableState<SeriesInfo?>): SeriesInfo? = state.value
private fun writeSeriesInfo(state: MutableState<SeriesInfo?>, value: SeriesInfo?) { state.value = value }
private fun readSeriesLoaded(state: MutableState<Boolean>): Boolean = state.value
private fun writeSeriesLoaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSeason(state: MutableState<Int>): Int = state.value
private fun writeSeason(state: MutableState<Int>, value: Int) { state.value = value }
private fun readEpisode(state: MutableState<Int>): Int = state.value
private fun writeEpisode(state: MutableState<Int>, value: Int) { state.value = value }
private fun readTranslations(state: MutableState<List<TranslationOption>>): List<TranslationOption> = state.value
private fun writeTranslations(state: MutableState<List<TranslationOption>>, value: List<TranslationOption>) { state.value = value }
private fun readTranslation(state: MutableState<TranslationOption?>): TranslationOption? = state.value
private fun writeTranslation(state: MutableState<TranslationOption?>, value: TranslationOption?) { state.value = value }
private fun readSelectedHeight(state: MutableState<Int>): Int = state.value
private fun writeSelectedHeight(state: MutableState<Int>, value: Int) { state.value = value }
private fun readStartPosition(state: MutableState<Long>): Long = state.value
private fun writeStartPosition(state: MutableState<Long>, value: Long) { state.value = value }

/** Selecting a translation caps the selected quality at that translation's max height. */
internal fun selectDialogTranslation(
    translation: MutableState<TranslationOption?>,
    selectedHeight: MutableState<Int>,
    option: TranslationOption,
) {
    writeTranslation(translation, option)
    // A maxHeight of zero or less means no cap, so the selected height stays as it is. For
    // example, a selected height of 1080 with a max of 720 becomes 720, while 480 stays 480.
    val max = option.maxHeight
    if (max > 0 && readSelectedHeight(selectedHeight) > max) writeSelectedHeight(selectedHeight, max)
}

/** Choosing a quality switches to a translation that fits that quality. */
internal fun selectDialogQuality(
    translations: List<TranslationOption>,
    selectedHeight: MutableState<Int>,
    translation: MutableState<TranslationOption?>,
    height: Int,
) {
    writeSelectedHeight(selectedHeight, height)
    // The current translation is passed in along with the list, so the result for the new height
    // can depend on what was already chosen.
    writeTranslation(translation, pickTranslationForQuality(readTranslation(translation), translations, height))
}

/**
 * Remembers the chosen translation name (and, if asked, the selected quality) and starts playback.
 */
private fun launchPlayback(
    prefs: android.content.SharedPreferences,
    onWatch: (String, String, Long?, List<TranslationOption>, String?, TranslationOption?) -> Unit,
    movieId: String,
    playableUrl: String,
    movieTranslations: List<TranslationOption>,
    details: MovieDetails,
    selectedHeight: MutableState<Int>,
    startMillis: Long,
    playable: TranslationOption?,
    playerFallback: Boolean = false,
) {
    // Blank or null names are not saved, so an earlier preferred name is kept.
    playable?.name?.takeIf { it.isNotBlank() }?.let { PlayerPreferences.setPreferredTranslationName(prefs, it) }
    // Quality is stored only when playerFallback is true; the call in startOrAsk leaves it at the
    // default false, so that path stores no quality.
    if (playerFallback) prefs.edit().putInt("preferred_quality_v2", readSelectedHeight(selectedHeight)).apply()
    // If the movie has no translations of its own, the list from details is passed on instead.
    onWatch(movieId, playableUrl, startMillis, movieTranslations.ifEmpty { details.translations }, details.posterUrl, playable)
}

/**
 * Prepares dialog state before showing it, so the dialog opens with a translation and a height
 * already chosen.
 */
private fun openPrePlayDialog(
    movieTranslations: List<TranslationOption>,
    prefs: android.content.SharedPreferences,
    preferredTranslationName: String?,
    translationState: MutableState<TranslationOption?>,
    selectedHeight: MutableState<Int>,
    prePlayOpenState: MutableState<Boolean>,
) {
    // Tried in order: an exact name match ignoring case, then the default pick, then the first
    // entry. chosen is null only if all three give nothing, for example when the list is empty.
    val chosen = movieTranslations.firstOrNull { it.name.equals(preferredTranslationName, ignoreCase = true) }
        ?: pickDefaultTranslation(movieTranslations, null)
        ?: movieTranslations.firstOrNull()
    writeTranslation(translationState, chosen)
    val savedQuality = prefs.getInt("preferred_quality_v2", 0)
    // A missing key or a non-positive saved value gives 0.
    val initialQuality = if (savedQuality > 0) savedQuality else 0
    writeSelectedHeight(selectedHeight, initialQuality)
    val max = readTranslation(translationState)?.maxHeight ?: 0
    // The same cap as in selectDialogTranslation: with 1080 saved and a translation max of 720,
    // the dialog opens at 720. With no translation, max is 0 and nothing is capped.
    if (max > 0 && readSelectedHeight(selectedHeight) > max) writeSelectedHeight(selectedHeight, max)
    // The dialog is flagged open only after translation and height are set.
    writePrePlayOpen(prePlayOpenState, true)
}

internal fun startOrAsk(
    playableUrl: String,
    movieTranslations: List<TranslationOption>,
    seriesLoadedState: MutableState<Boolean>,
    startPositionState: MutableState<Long>,
    prefs: android.content.SharedPreferences,
    preferredTranslationName: String?,
    translationState: MutableState<TranslationOption?>,
    selectedHeight: MutableState<Int>,
    prePlayOpenState: MutableState<Boolean>,
    onWatch: (String, String, Long?, List<TranslationOption>, String?, TranslationOption?) -> Unit,
    movieId: String,
    details: MovieDetails,
    startMillis: Long,
) {
    // Whether to ask depends only on the URL and whether series data has loaded.
    if (shouldOpenPrePlayDialog(playableUrl, readSeriesLoaded(seriesLoadedState))) {
        // The start position is held in state so that it is still available when playback is
        // launched from the dialog later.
        writeStartPosition(startPositionState, startMillis)
        openPrePlayDialog(movieTranslations, prefs, preferredTranslationName, translationState, selectedHeight, prePlayOpenState)
    } else {
        launchPlayback(
            prefs = prefs,
            onWatch = onWatch,
            movieId = movieId,
            playableUrl = playableUrl,
            movieTranslations = movieTranslations,
            details = details,
            selectedHeight = selectedHeight,
            startMillis = startMillis,
            playable = movieTranslations.firstOrNull(),
        )
    }
}
