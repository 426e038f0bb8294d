/*
 * Lists the five phases a search screen can show at one time.
 */
package com.welmevex.tv.ui.search

enum class SearchUiPhase {
    HISTORY,
    LOADING,
    ERROR,
    RESULTS,
    EMPTY,
}
