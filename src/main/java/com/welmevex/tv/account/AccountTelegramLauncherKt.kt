@file:JvmName("AccountTelegramLauncherKt")

package com.welmevex.tv.account

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

private val PRIVATE_QUERY_KEYS = setOf("device_code", "access_token", "refresh_token")

/**
 * Checks an account Telegram URI before it is used by any intent.
 *
 * Only an HTTPS `t.me` URI with no user info, no port other than 443 and no
 * private credential key in the query is accepted. Malformed values are rejected.
 */
fun isSafeAccountTelegramUri(value: String): Boolean {
    // Unparsable values return false. A null scheme or host also fails the equals checks below.
    val uri = runCatching { URI(value) }.getOrNull() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true)) return false
    if (!uri.host.equals("t.me", ignoreCase = true)) return false
    if (uri.userInfo != null) return false
    // A port of -1 means none was given.
    if (uri.port != -1 && uri.port != 443) return false
    // A missing query makes the chain null, and null != false accepts it. Keys are decoded and
    // lowercased first, so ACCESS_TOKEN is still caught. Undecodable keys are skipped.
    return uri.rawQuery
        ?.split('&')
        ?.asSequence()
        ?.filter(String::isNotEmpty)
        ?.map { it.substringBefore('=') }
        ?.mapNotNull { runCatching { URLDecoder.decode(it, StandardCharsets.UTF_8.name()).lowercase(Locale.ROOT) }.getOrNull() }
        ?.none(PRIVATE_QUERY_KEYS::contains) != false
}

/** Opens a safe account Telegram URI; returns false if it is unsafe or cannot be opened. */
fun openAccountTelegram(context: Context, verificationUri: String): Boolean {
    if (!isSafeAccountTelegramUri(verificationUri)) return false
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(verificationUri))
        .addCategory(Intent.CATEGORY_BROWSABLE)
    // Starting an activity from a non-Activity context requires NEW_TASK.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Launch failures are reported as false instead of propagating.
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }
}
