/*
 * Keeps poster URL and title when a synced record's incoming JSON arrives with them blank, and
 * falls back to returning the incoming text unchanged.
 */
@file:JvmName("LibraryRecordStateKt")

package com.welmevex.tv.data.library.sync

import org.json.JSONObject

// Fills a blank poster URL or title in the incoming state from the previous local state.
internal fun preserveLocalPresentation(incomingState: String, previousLocalState: String?): String {
    val previousState = previousLocalState?.takeIf(String::isNotBlank) ?: return incomingState
    // Malformed JSON in either string lands in the catch, which returns the unmodified
    // incomingState.
    return runCatching {
        val merged = JSONObject(incomingState)
        val previous = JSONObject(previousState)
        // A non-blank incoming value ends the elvis, so previous is never used; put runs only when
        // incoming is blank and previous is not.
        merged.optString("posterUrl").takeIf(String::isNotBlank)
            ?: previous.optString("posterUrl").takeIf(String::isNotBlank)
            ?.let { merged.put("posterUrl", it) }
        merged.optString("title").takeIf(String::isNotBlank)
            ?: previous.optString("title").takeIf(String::isNotBlank)
            ?.let { merged.put("title", it) }
        merged.toString()
    }.getOrDefault(incomingState)
}
