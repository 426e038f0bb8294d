/*
 * Loads a movie's details through the account repository's authorized call and rebuilds them from
 * its JSON reply under strict checks. getMovieDetails checks the target and the sign-in state,
 * fetches, then reads every field through the private text, optionalText, optionalNumber and
 * safeUrl helpers, so a missing, mistyped, oversized or non-https value throws. Those throws, and
 * API errors it does not recognise, become the generic loading failure, while recognised API
 * statuses become specific SiteAccessFailure kinds.
 */
package com.welmevex.tv.siteaccess

import com.welmevex.tv.account.AccountApiException
import com.welmevex.tv.account.AccountRepository
import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.model.TranslationOption
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class AccountSiteAccessDetailsProvider(
    private val repository: AccountRepository
) : SiteAccessDetailsProvider {
    /**
     * Returns the repository's session context, which getMovieDetails also treats as signed out
     * when null.
     */
    override val cacheContext: Any?
        get() = repository.siteAccessSessionContext()

    override suspend fun getMovieDetails(mirror: String, path: String): MovieDetails {
        try {
            validateSiteAccessTarget(mirror, path)
            // Fails before any request is made when there is no session.
            if (repository.siteAccessSessionContext() == null) throw SiteAccessFailure.SignInRequired()
            val response = repository.authorizedSiteAccessDetails(mirror, path)
            val json = JSONObject(response)
            val title = json.text("title", 512).also { require(it.isNotBlank()) }
            val translationArray = json.getJSONArray("translations")
            require(translationArray.length() <= 64)
            val poster = json.text("posterUrl", 4_096).also { if (it.isNotEmpty()) it.safeUrl() }
            val description = json.text("description", 100_000)
            // For example, 2024.5 is rejected because its whole part, 2024, differs from it.
            val year = json.optionalNumber("year")?.let {
                // Must be a whole number within the accepted year range
                require(it.toDouble() == it.toInt().toDouble() && it.toInt() in 1888..2200)
                it.toInt()
            }
            val quality = json.optionalText("quality", 100)
            val translations = (0 until translationArray.length()).map { index ->
                val source = translationArray.getJSONObject(index)
                // Entries flagged as coming from the balancer or carrying a nonzero height are
                // rejected, so every option is built with false and 0.
                require(!source.optBoolean("idFromBalancer", false) && source.optInt("maxHeight", 0) == 0)
                TranslationOption(
                    source.text("name", 256).also { require(it.isNotBlank()) },
                    source.optionalText("id", 256),
                    source.optionalText("iframeUrl", 4_096)?.also { it.safeUrl() },
                    false,
                    0
                )
            }
            val player = json.optionalText("playerIframeUrl", 4_096)?.also { it.safeUrl() }
            val rating = json.optionalNumber("siteRating")?.toDouble()?.also { require(!it.isInfinite() && !it.isNaN() && it in 0.0..10.0) }
            return MovieDetails(title, poster, description, year, quality, translations, player, rating)
        } catch (error: CancellationException) { throw error } catch (failure: SiteAccessFailure) { throw failure } catch (failure: AccountApiException) {
            throw when {
                failure.status == 401 -> SiteAccessFailure.SessionExpired()
                failure.status == 403 && failure.code == "entitlement_required" -> SiteAccessFailure.EntitlementRequired()
                failure.status == 503 && failure.code == "site_access_unavailable" -> SiteAccessFailure.Unavailable()
                else -> movieLoadingFailure()
            }
        } catch (_: Exception) { throw movieLoadingFailure() }
    }

    private fun JSONObject.text(name: String, maximum: Int): String {
        // A missing key makes get throw and a non-string value fails the cast; both end as the
        // generic failure.
        val value = get(name) as? String ?: error("Invalid movie field")
        require(value.length <= maximum)
        return value
    }

    private fun JSONObject.optionalText(name: String, maximum: Int): String? = if (!has(name) || isNull(name)) null else text(name, maximum)

    private fun JSONObject.optionalNumber(name: String): Number? = if (!has(name) || isNull(name)) null else (get(name) as? Number ?: error("Invalid movie field"))

    private fun String.safeUrl() {
        val url = toHttpUrl()
        // Accepts only https URLs with no user name, password or fragment; toHttpUrl itself throws
        // on text it cannot parse.
        require(url.isHttps && url.username.isEmpty() && url.password.isEmpty() && url.fragment == null)
    }
}
