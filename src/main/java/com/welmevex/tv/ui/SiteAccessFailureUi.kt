/*
 * Turns an error from loading a details page into a DetailsFailureUi that pairs a message string
 * resource with an action and its button label. Sign-in, session-expired and entitlement failures
 * lead to opening the account, while the unavailable failure offers a retry.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.R
import com.welmevex.tv.siteaccess.SiteAccessFailure

/**
 * Session expiry reuses the sign-in button label. An error not matched by the four listed types
 * gets the generic load-failed message with a retry.
 */
internal fun detailsFailureUi(error: Throwable): DetailsFailureUi = when (error) {
    is SiteAccessFailure.SignInRequired -> DetailsFailureUi(
        messageRes = R.string.site_access_sign_in_message,
        action = DetailsFailureAction.OPEN_ACCOUNT,
        actionLabelRes = R.string.site_access_sign_in_action,
    )

    is SiteAccessFailure.SessionExpired -> DetailsFailureUi(
        messageRes = R.string.site_access_session_expired_message,
        action = DetailsFailureAction.OPEN_ACCOUNT,
        actionLabelRes = R.string.site_access_sign_in_action,
    )

    is SiteAccessFailure.EntitlementRequired -> DetailsFailureUi(
        messageRes = R.string.site_access_entitlement_message,
        action = DetailsFailureAction.OPEN_ACCOUNT,
        actionLabelRes = R.string.site_access_entitlement_action,
    )

    is SiteAccessFailure.Unavailable -> DetailsFailureUi(
        messageRes = R.string.site_access_unavailable_message,
        action = DetailsFailureAction.RETRY,
        actionLabelRes = R.string.error_retry,
    )

    else -> DetailsFailureUi(
        messageRes = R.string.movie_load_failed,
        action = DetailsFailureAction.RETRY,
        actionLabelRes = R.string.error_retry,
    )
}
