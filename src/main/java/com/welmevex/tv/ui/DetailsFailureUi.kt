/*
 * Pairs a failure message resource with its action and button label.
 */
package com.welmevex.tv.ui

import androidx.annotation.StringRes

internal data class DetailsFailureUi(
    @StringRes val messageRes: Int,
    val action: DetailsFailureAction,
    @StringRes val actionLabelRes: Int,
)
