/*
 * Wraps the account server's JSON endpoints over OkHttp. Every network call goes through request,
 * which joins the base endpoint with a path, sends the call either through an enqueue-based
 * suspend bridge or a blocking execute shielded from cancellation, and passes the response to
 * read, which throws AccountApiException on non-2xx. The body string then goes to parse or
 * devices, which turn any JSON or require failure into AccountApiContractException. profile,
 * entitlements and devices take a body that has already been fetched and do no I/O. Device login
 * is start, then poll until the status is "authorized", which carries the tokens.
 */
package com.welmevex.tv.account

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the account server at [endpoint] (a bare https origin): device login, tokens, profile,
 * devices and entitlements. JSON in snake_case; a non-2xx answer throws [AccountApiException] with
 * the server's error code, a 2xx answer of the wrong shape [AccountApiContractException].
 */
class AccountApi(
    val endpoint: String,
    private val client: OkHttpClient,
) {
    /**
     * A non-positive expires_in or interval fails require inside the parse lambda, so it surfaces
     * as a contract error rather than a challenge.
     */
    suspend fun start(installationId: String, name: String): LoginChallenge {
        val body = JSONObject().put("installation_id", installationId).put("device_name", name)
        val response = request("/v1/device-login/start", method = "POST", body = body)
        return parse(response) {
            LoginChallenge(
                deviceCode = it.getString("device_code"),
                userCode = it.getString("user_code"),
                verificationUri = it.getString("verification_uri"),
                expiresIn = it.getInt("expires_in").also { seconds -> require(seconds > 0) },
                interval = it.getInt("interval").also { seconds -> require(seconds > 0) },
            )
        }
    }

    /**
     * Tokens are read only for status "authorized"; any other status gives null tokens, and a
     * blank token in an authorized answer becomes a contract error.
     */
    suspend fun poll(code: String): LoginPoll {
        val response = request("/v1/device-login/poll", method = "POST", body = JSONObject().put("device_code", code))
        return parse(response) {
            val status = it.getString("status")
            LoginPoll(status, if (status == "authorized") tokens(it) else null)
        }
    }

    /** Refreshes the session; the refresh token is spent, so the call runs to its end unless [cancellable]. */
    suspend fun refresh(token: String, restricted: Boolean, cancellable: Boolean): AccountTokens {
        // No access token is sent: the refresh token in the body is the only credential.
        val response = request(
            "/v1/auth/refresh",
            method = "POST",
            body = JSONObject().put("refresh_token", token),
            restrictedResponse = restricted,
            cancellable = cancellable,
        )
        return parse(response, ::tokens)
    }

    fun profile(response: String): AccountProfile =
        parse(response) { AccountProfile(it.getString("id"), it.getString("display_name")) }

    /**
     * Both nested objects are required, and a missing one is a contract error. Optional fields
     * become null when they are absent or JSON null, because isNull covers both cases.
     */
    fun entitlements(response: String): AccountEntitlements = parse(response) {
        val entitlement = it.getJSONObject("entitlement")
        val trial = it.getJSONObject("trial")
        AccountEntitlements(
            entitlement = AccountEffectiveEntitlement(
                status = entitlement.getString("status"),
                source = entitlement.optionalString("source"),
                startsAt = entitlement.optionalLong("starts_at"),
                endsAt = entitlement.optionalLong("ends_at"),
            ),
            trial = AccountTrialEntitlement(
                status = trial.getString("status"),
                startsAt = trial.optionalLong("starts_at"),
                endsAt = trial.optionalLong("ends_at"),
            ),
            serverTime = it.getLong("server_time"),
        )
    }

    /**
     * The answer is a top-level array, so parse (which expects an object) cannot be used; failures
     * are wrapped the same way.
     */
    fun devices(response: String): List<AccountDevice> = try {
        val array = JSONArray(response)
        (0 until array.length()).map { index ->
            val device = array.getJSONObject(index)
            AccountDevice(device.getString("id"), device.getString("name"))
        }
    } catch (error: Exception) {
        throw AccountApiContractException(error)
    }

    /**
     * Sends one request to the [endpoint] path on the account server and returns the 2xx body. A restricted
     * response is never stored by a cache. Unless [cancellable], a started request runs to its end
     * even when the caller is cancelled, so a server-side change (a spent refresh token) is not lost.
     */
    suspend fun request(
        endpoint: String,
        method: String = "GET",
        body: JSONObject? = null,
        accessToken: String? = null,
        restrictedResponse: Boolean = false,
        cancellable: Boolean = false,
    ): String {
        // OkHttp rejects a POST without a body, so a bodiless POST gets a zero-length body with no
        // media type. Only GET and DELETE are sent with no body at all.
        val requestBody = body?.toString()?.toRequestBody(JSON)
            ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody(null)
        val request = Request.Builder()
            .url(this.endpoint + endpoint)
            .method(method, requestBody)
            .header("Accept", "application/json")
            .apply { accessToken?.let { header("Authorization", "Bearer $it") } }
            .apply { if (restrictedResponse) header("Cache-Control", "no-store") }
            .build()
        val call = client.newCall(request)
        return if (cancellable) {
            call.await()
        } else {
            // Blocking execute runs on IO under NonCancellable, so cancelling the caller does not
            // abort a call that is already sent.
            withContext(NonCancellable + Dispatchers.IO) { call.execute().use(::read) }
        }
    }

    /**
     * Cancelling the coroutine cancels the OkHttp call; a late callback is then ignored by the
     * cancelled continuation.
     */
    private suspend fun Call.await(): String = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

            override fun onResponse(call: Call, response: Response) {
                // runCatching hands read's AccountApiException or a body I/O error to the caller
                // instead of throwing on OkHttp's dispatcher thread.
                val result = runCatching { response.use(::read) }
                result.fold(continuation::resume, continuation::resumeWithException)
            }
        })
    }

    /**
     * The body is read before the status is checked, so an error answer can supply its "error"
     * field. A missing field, a blank field or a non-JSON body (for example, an HTML 503) gives
     * the code "http_503".
     */
    private fun read(response: Response): String {
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val code = runCatching { JSONObject(text).optString("error") }.getOrNull()
            throw AccountApiException(response.code, code?.takeIf { it.isNotBlank() } ?: "http_${response.code}")
        }
        return text
    }

    private fun tokens(json: JSONObject) = AccountTokens(
        accessToken = json.getString("access_token").also { require(it.isNotBlank()) },
        refreshToken = json.getString("refresh_token").also { require(it.isNotBlank()) },
        deviceId = json.getString("device_id"),
    )

    /**
     * Catching Exception also catches IllegalArgumentException from require, so every shape error
     * reaches callers as one type.
     */
    private fun <T> parse(response: String, reader: (JSONObject) -> T): T = try {
        reader(JSONObject(response))
    } catch (error: Exception) {
        throw AccountApiContractException(error)
    }

    private fun JSONObject.optionalString(name: String): String? = if (isNull(name)) null else getString(name)

    private fun JSONObject.optionalLong(name: String): Long? = if (isNull(name)) null else getLong(name)

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
