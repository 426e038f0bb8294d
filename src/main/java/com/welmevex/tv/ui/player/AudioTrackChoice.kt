/*
 * Scores audio tracks by label and language text, favouring Russian and dubbed tracks, and decides
 * which track to select or switch to. Supported tracks from audio groups become scored candidates.
 * chooseAudioTarget picks among them by requested name or language, then by a web player index,
 * then by highest score. shouldApplyAudioOverride compares that pick with the one already applied.
 * Page tracks are scored the same way to find a best index and to decide on an automatic switch.
 */
package com.welmevex.tv.ui.player

const val MAX_AUDIO_OVERRIDE_ATTEMPTS = 3

fun labelForTrack(pageTracks: List<PageAudioTrack>, trackIndex: Int): String? {
    pageTracks.getOrNull(trackIndex)?.name?.takeIf { it.isNotBlank() }?.let { return it }
    return null
}

/**
 * Checks run in order, so the first match wins: a language starting with "ru" gives 100 even if
 * the label says "english", and unmatched tracks get 30.
 */
fun audioFormatScore(label: String?, language: String?): Int {
    val lang = language?.lowercase().orEmpty()
    val text = label?.lowercase().orEmpty()
    return when {
        lang.startsWith("ru") -> 100
        text.contains("рус") || text.contains("russian") -> 95
        text.contains("дубл") || text.contains("дубляж") || text.contains("dub") -> 90
        text.contains("закадр") -> 85
        lang.startsWith("en") || text.contains("english") || text.contains("original") -> 5
        else -> 30
    }
}

fun audioCandidates(groups: List<AudioGroupView>): List<AudioCandidate> = buildList {
    for (grp in groups) {
        for (i in grp.supported.indices) {
            if (!grp.supported[i]) continue
            val lbl = grp.labels.getOrNull(i)
            val lang = grp.languages.getOrNull(i)
            add(AudioCandidate(grp.groupIndex, i, lbl, lang, audioFormatScore(lbl, lang)))
        }
    }
}

fun chooseAudioTarget(
    candidates: List<AudioCandidate>,
    wantedName: String?,
    wantedLanguage: String?,
    webPlayerIndex: Int = -1,
): AudioCandidate? {
    if (candidates.isEmpty()) return null
    val exactMatches = candidates.filter { candidate ->
        (wantedName != null && candidate.label.equals(wantedName, ignoreCase = true)) ||
            (wantedLanguage != null && candidate.language.equals(wantedLanguage, ignoreCase = true))
    }
    // Among name or language matches the highest score wins, and maxByOrNull keeps the earliest
    // candidate on a tie.
    exactMatches.maxByOrNull { it.score }?.let { return it }
    if (webPlayerIndex >= 0) {
        // Reached only when nothing matched by name or language.
        candidates.firstOrNull { it.trackIndex == webPlayerIndex }?.let { return it }
    }
    return candidates.maxByOrNull { it.score }
}

fun shouldApplyAudioOverride(applied: AudioCandidate?, target: AudioCandidate): Boolean =
    applied == null || applied.groupIndex != target.groupIndex || applied.trackIndex != target.trackIndex

fun pickBestPageAudioIndex(tracks: List<PageAudioTrack>): Int {
    if (tracks.isEmpty()) return -1
    return tracks.mapIndexed { index, track ->
        index to audioFormatScore(track.name, track.language)
    }.maxByOrNull { (_, score) -> score }?.first ?: -1
}

fun shouldAutoSwitchPageAudio(
    tracks: List<PageAudioTrack>,
    currentIndex: Int,
    bestIndex: Int,
): Boolean {
    if (bestIndex < 0 || bestIndex == currentIndex) return false
    // A current index outside the list, such as -1, always switches once a valid best index
    // exists.
    val current = tracks.getOrNull(currentIndex) ?: return true
    val currentScore = audioFormatScore(current.name, current.language)
    val bestScore = audioFormatScore(tracks[bestIndex].name, tracks[bestIndex].language)
    // For example, a current score of 30 and a best of 90 switches, and a current 5 with a best 85
    // also switches, but a current 85 never does.
    return currentScore <= 30 && bestScore >= 85
}

/**
 * Only positive values are compared, so zero or negative on either side never counts as a
 * mismatch.
 */
fun isQualityMismatch(requested: Int, actual: Int): Boolean =
    requested > 0 && actual > 0 && actual < requested

fun shouldAutoRetryOnQualityMismatch(requested: Int, actual: Int): Boolean = false
/**
 * With the limit of 3, attempts 0, 1 and 2 allow a retry and attempt 3 does not.
 */
fun shouldRetryAudioOverride(attempts: Int): Boolean = attempts < MAX_AUDIO_OVERRIDE_ATTEMPTS
