/*
 * Wraps an AccountApi and AccountStorage into account operations: device login, profile and
 * entitlement loads, client version reporting, device management, logout, test payments,
 * site-access details and library sync. Calls that need a session go through authorized, which
 * takes the current snapshot, checks that its saved endpoint matches api.endpoint, and on a 401
 * refreshes tokens at most once under the coordinator's refresh lock before retrying. The context
 * generation bound at construction is passed to coordinator calls that take it. Site-access and
 * library calls capture a session context before the request and cancel if it differs afterwards,
 * and some calls report timing and outcome through traced.
 */
package com.welmevex.tv.account

import com.welmevex.tv.siteaccess.validateSiteAccessTarget
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

class AccountRepository(
    internal val api: AccountApi,
    internal val storage: AccountStorage,
    private val onTrace: (AccountRequestTrace) -> Unit = {},
    private val monotonicTimeMs: () -> Long = { System.nanoTime() / 1_000_000L }
) : AccountSessionRepository {
    // Data class equality compares endpoint and both generations, so comparing two instances with
    // != detects any change in endpoint, context or session.
    private data class SiteAccessSessionContext(
        val endpoint: String,
        val context: Long,
        val session: Long
    )

    internal val sessions = accountSessionCoordinator(storage)
    // Captured once per repository and passed to current, replaceSession and clearSession.
    private val contextGeneration = sessions.bindContext()

    init {
        /**
         * A stored session with no endpoint is bound to this API's endpoint, so currentSession and
         * siteAccessSessionContext later see a match instead of null.
         */
        if (storage.read() != null && storage.sessionEndpoint() == null) {
            storage.bindSessionEndpoint(api.endpoint)
        }
    }

    override fun hasSession(): Boolean = sessions.current(storage, contextGeneration) != null

    override suspend fun startLogin(name: String): LoginChallenge =
        api.start(storage.installationId(), name)

    override suspend fun pollLogin(secret: String): LoginPoll {
        val poll = api.poll(secret)
        // Only a poll carrying tokens replaces the session, bound to api.endpoint; the poll is
        // returned unchanged either way.
        poll.tokens?.let { sessions.replaceSession(storage, contextGeneration, it, api.endpoint) }
        return poll
    }

    override suspend fun cancelLogin(secret: String) {
        // Sent through api.request without an access token, so it works with no stored session.
        api.request(
            endpoint = "/v1/device-login/cancel",
            method = "POST",
            body = JSONObject().put("device_code", secret)
        )
    }

    override suspend fun loadAccount(): AccountProfile =
        traced(method = "GET", endpoint = "/v1/me") { api.profile(authorized("/v1/me")) }

    override suspend fun loadEntitlements(): AccountEntitlements =
        traced(method = "GET", endpoint = "/v1/entitlements") { api.entitlements(authorized("/v1/entitlements")) }

    suspend fun reportClientVersion(
        versionCode: Long,
        versionName: String,
        deviceType: String? = null
    ) {
        // With org.json, put with a null value removes the key, so a null deviceType omits
        // device_type from the body.
        traced(method = "POST", endpoint = "/v1/me/client-version") {
            authorized(
                endpoint = "/v1/me/client-version",
                method = "POST",
                body = JSONObject()
                    .put("version_code", versionCode)
                    .put("version_name", versionName)
                    .put("device_type", deviceType)
            )
        }
    }

    internal suspend fun startTestPayment(): String {
        val order = JSONObject(
            authorized("/v1/payments/orders", method = "POST", body = JSONObject())
        )
        // Any status other than pending fails with IllegalArgumentException before the order id is
        // read.
        require(order.getString("status") == "pending")
        return order.getString("order_id").also(::requireTestOrderId)
    }

    internal suspend fun confirmTestPayment(orderId: String) {
        // Checked before the id is placed into the request path.
        requireTestOrderId(orderId)
        val result = authorized(
            "/v1/payments/orders/$orderId/test-confirm",
            method = "POST",
            body = JSONObject()
        )
        require(JSONObject(result).getString("status") == "confirmed")
    }

    private fun requireTestOrderId(value: String) {
        // The whole value must be exactly 36 characters, each a hex digit or hyphen.
        require(Regex("[0-9a-fA-F-]{36}").matches(value))
    }

    override suspend fun devices(): List<AccountDevice> =
        api.devices(authorized("/v1/me/devices"))

    override suspend fun revokeDevice(id: String) {
        // Limits the id to 1 to 80 letters, digits or hyphens before it becomes a path segment.
        require(id.matches(Regex("[A-Za-z0-9-]{1,80}")))
        authorized("/v1/me/devices/$id", method = "DELETE")
        val session = sessions.current(storage, contextGeneration) ?: return
        // Revoking this device's own id clears the local session, but only if that same snapshot
        // is still current.
        if (session.tokens.deviceId == id) sessions.clearIfCurrent(storage, session)
    }

    override suspend fun logout() {
        try {
            authorized("/v1/auth/logout", method = "POST")
        } finally {
            // The local session is cleared even when the logout request throws; the exception
            // still propagates.
            sessions.clearSession(storage, contextGeneration)
        }
    }

    internal suspend fun authorizedSiteAccessDetails(mirror: String, moviePath: String): String {
        validateSiteAccessTarget(mirror, moviePath)
        val context = currentCoroutineContext()
        // With no usable session, a 401 is thrown without any network call.
        val requestContext = siteAccessSessionContext() ?: throw unauthorized()
        // The placeholder base only serves to percent-encode the parameters; only encodedPath and
        // encodedQuery are sent, e.g. mirror "a b" becomes mirror=a%20b.
        val query = "https://request.invalid/v1/site-access/details".toHttpUrl().newBuilder()
            .addQueryParameter("mirror", mirror)
            .addQueryParameter("path", moviePath)
            .build()
        val result = authorized(
            endpoint = "${query.encodedPath}?${query.encodedQuery}",
            restrictedResponse = true
        )
        // Throws if the calling coroutine was cancelled while the request ran.
        context.ensureActive()
        // A result fetched for a session that changed during the request is discarded as a
        // cancellation.
        if (siteAccessSessionContext() != requestContext) {
            throw kotlinx.coroutines.CancellationException("Account session changed")
        }
        return result
    }

    // Returns null when there is no session or when the saved endpoint differs from api.endpoint.
    internal fun siteAccessSessionContext(): Any? {
        if (!hasSession()) return null
        val session = sessions.current(storage, contextGeneration) ?: return null
        if (storage.sessionEndpoint() != api.endpoint) return null
        return SiteAccessSessionContext(api.endpoint, session.contextGeneration, session.sessionGeneration)
    }

    internal fun librarySessionContext(): Any? = siteAccessSessionContext()

    internal suspend fun syncLibrary(
        body: JSONObject,
        expectedSessionContext: Any? = librarySessionContext()
    ): JSONObject {
        // A null context means no usable session, so the call fails as unauthorized.
        if (expectedSessionContext == null) throw unauthorized()
        val context = currentCoroutineContext()
        val result = authorized(
            endpoint = "/v1/me/library/sync",
            method = "POST",
            body = body,
            expectedContext = expectedSessionContext,
            cancellable = true
        )
        context.ensureActive()
        if (librarySessionContext() != expectedSessionContext) {
            throw kotlinx.coroutines.CancellationException("Account session changed")
        }
        return JSONObject(result)
    }

    // On a 401 the session is refreshed once under the refresh lock and the request is retried.
    private suspend fun authorized(
        endpoint: String,
        method: String = "GET",
        body: JSONObject? = null,
        restrictedResponse: Boolean = false,
        expectedContext: Any? = null,
        cancellable: Boolean = false
    ): String {
        val first = currentSession()
        // The caller's expected context is rebuilt from the current snapshot; a mismatch cancels
        // before anything is sent.
        if (
            expectedContext != null &&
            expectedContext != SiteAccessSessionContext(
                api.endpoint,
                first.contextGeneration,
                first.sessionGeneration
            )
        ) {
            throw kotlinx.coroutines.CancellationException("Account session changed")
        }
        try {
            return api.request(endpoint, method, body, first.tokens.accessToken, restrictedResponse, cancellable)
        } catch (expired: AccountApiException) {
            // Only a 401 falls through to the refresh path; every other API error propagates.
            if (expired.status != 401) throw expired
        }
        val refreshed = sessions.withRefreshLock {
            val current = currentSession()
            // Waiting on the lock may span a logout or new login; the request is then not retried
            // under a different session.
            if (current.sessionGeneration != first.sessionGeneration) throw unauthorized()
            // Another caller refreshed while this one waited, so its tokens are reused instead of
            // refreshing again.
            if (current.tokens.accessToken != first.tokens.accessToken) return@withRefreshLock current
            try {
                val tokens = api.refresh(current.tokens.refreshToken, restrictedResponse, cancellable)
                // A null result from updateRefresh is treated as unauthorized.
                sessions.updateRefresh(storage, current, tokens) ?: throw unauthorized()
            } catch (expired: AccountApiException) {
                // A rejected refresh clears the session only if it is still the one that was
                // refreshed.
                if (expired.status == 401) sessions.clearIfCurrent(storage, current)
                throw expired
            }
        }
        // The retry happens once; a second 401 clears the refreshed session and propagates.
        return try {
            api.request(endpoint, method, body, refreshed.tokens.accessToken, restrictedResponse, cancellable)
        } catch (expired: AccountApiException) {
            if (expired.status == 401) sessions.clearIfCurrent(storage, refreshed)
            throw expired
        }
    }

    fun currentSession(): AccountSessionSnapshot {
        val session = sessions.current(storage, contextGeneration) ?: throw unauthorized()
        val savedEndpoint = storage.sessionEndpoint()
        when {
            // An unbound stored session is bound to this API's endpoint on first use.
            savedEndpoint == null -> storage.bindSessionEndpoint(api.endpoint)
            // A session saved for another endpoint is never sent to this one.
            savedEndpoint != api.endpoint -> throw AccountEndpointMismatchException()
        }
        return session
    }

    fun unauthorized() = AccountApiException(401, "unauthorized")

    private suspend fun <T> traced(
        method: String,
        endpoint: String,
        operation: suspend () -> T
    ): T {
        val startedAt = monotonicTimeMs()
        var status: Int? = null
        var failure: String? = null
        return try {
            // The operation returns no status, so any success is recorded as 200.
            operation().also { status = 200 }
        } catch (error: Exception) {
            // Contract errors are recorded with status 200, other non-API errors with no status.
            status = when (error) {
                is AccountApiException -> error.status
                is AccountApiContractException -> 200
                else -> null
            }
            failure = when (error) {
                is AccountApiException -> "HTTP_ERROR"
                is AccountApiContractException -> "API_CONTRACT"
                is IOException -> "NETWORK"
                else -> error::class.java.simpleName.take(48).ifBlank { "REQUEST_ERROR" }
            }
            throw error
        } finally {
            // Paths outside SAFE_TRACE_PATHS are reported as "/v1/other".
            val safePath = endpoint.substringBefore('?').takeIf { it in SAFE_TRACE_PATHS } ?: "/v1/other"
            // A throwing trace callback is swallowed, so it cannot replace the operation's result
            // or exception; the duration is clamped at zero.
            runCatching {
                onTrace(
                    AccountRequestTrace(
                        method = method,
                        path = safePath,
                        statusCode = status,
                        errorClass = failure,
                        durationMs = (monotonicTimeMs() - startedAt).coerceAtLeast(0L)
                    )
                )
            }
        }
    }

    private companion object {
        /**
         * Only these paths are reported as themselves in traces.
         */
        val SAFE_TRACE_PATHS = setOf("/v1/me", "/v1/entitlements", "/v1/me/client-version")
    }
}
