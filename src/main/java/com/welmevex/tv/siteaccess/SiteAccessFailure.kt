/*
 * Typed IO failures for site access, each carrying a fixed message key, so callers can branch on
 * session, sign-in, entitlement or availability.
 */
package com.welmevex.tv.siteaccess

import java.io.IOException

internal sealed class SiteAccessFailure(message: String) : IOException(message) {
    class SessionExpired : SiteAccessFailure("site_access_session_expired")
    class SignInRequired : SiteAccessFailure("site_access_sign_in_required")
    class EntitlementRequired : SiteAccessFailure("site_access_entitlement_required")
    class Unavailable : SiteAccessFailure("site_access_unavailable")
}
