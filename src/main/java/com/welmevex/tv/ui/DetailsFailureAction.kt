/*
 * Lists the two follow-up actions a details failure can offer.
 */
package com.welmevex.tv.ui

internal enum class DetailsFailureAction {
    RETRY,
    OPEN_ACCOUNT,
}
