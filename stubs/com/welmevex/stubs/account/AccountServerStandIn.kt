// Stand-in: a plain sign-in and entitlement service in place of the app's account server, for runs and
// tests on this machine only. Not part of the app. It serves https on loopback (StubTls) the paths the
// app's AccountApi calls: device login (a code is authorized on a later poll, as if the user confirmed
// it in Telegram; it can be denied or run out), token refresh, logout, profile, devices, client
// version, entitlements (always "none" with no trial: unpaid; only tests may set a user active through
// setEntitlementActive), payments (a test order is confirmed but grants nothing), and site-access
// details (from the movie site stand-in's catalog, or `siteDetails`). Library sync is answered by
// `libraryHandler` (a LibrarySyncStand unless a test plugs in another).
package com.welmevex.stubs.account

import com.welmevex.stubs.tls.StubTls
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AccountServerStandIn(private val port: Int = 0) {
    /** One answer: an HTTP status and a JSON body (null for 204). */
    class Reply(val status: Int, val body: String?) {
        companion object {
            fun json(value: Any, status: Int = 200) = Reply(status, value.toString())
            fun error(status: Int, code: String) = Reply(status, JSONObject().put("error", code).toString())
            val noContent = Reply(204, null)
        }
    }

    /** Tokens of one signed-in device, as the device login hands them out. */
    data class Session(val accessToken: String, val refreshToken: String, val deviceId: String)

    private class Device(val id: String, val name: String, val installationId: String)
    private class Login(
        val deviceCode: String,
        val userCode: String,
        val installationId: String,
        val deviceName: String,
        val expiresAt: Long,
        var polls: Int = 0,
        var denied: Boolean = false,
    )
    private class Token(val deviceId: String, val expiresAt: Long)
    private class Entitlement(val status: String, val source: String?, val startsAt: Long?, val endsAt: Long?)

    private val lock = Any()
    private val logins = mutableMapOf<String, Login>()
    private val devices = linkedMapOf<String, Device>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, String>()
    private var entitlement: Entitlement? = null
    private val orders = mutableSetOf<String>()
    private val log = mutableListOf<String>()
    private var server: NanoHTTPD? = null

    // Settings a test may change before it signs in.
    @Volatile var nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 }
    @Volatile var loginLifetimeSeconds = 300
    @Volatile var pollIntervalSeconds = 5
    @Volatile var pollsBeforeAuthorized = 1
    @Volatile var accessTokenLifetimeSeconds = 900
    @Volatile var maxDevices = 5
    /** While true, every request is answered 503, as by a server that is down for maintenance. */
    @Volatile var unavailable = false

    /**
     * Site-access details for (mirror host, movie path), or null when the movie is not known. By
     * default built from the movie site stand-in's catalog (stubs/site/catalog.json) when it is there.
     */
    @Volatile var siteDetails: ((mirror: String, path: String) -> JSONObject?)? =
        siteCatalog?.let { catalog -> { mirror, path -> catalogDetails(catalog, mirror, path) } }

    /** The library sync answered by default. */
    val library = LibrarySyncStand()

    /** Answers POST /v1/me/library/sync for a signed-in user: (user id, request body) -> reply. */
    @Volatile var libraryHandler: ((userId: String, body: JSONObject) -> Reply)? = library::reply

    val origin: String get() = "https://127.0.0.1:${checkNotNull(server) { "not started" }.listeningPort}"

    /** Requests served so far, as "METHOD /path". */
    val requests: List<String> get() = synchronized(lock) { log.toList() }

    fun start(): AccountServerStandIn {
        StubTls.trustInThisJvm()
        val http = object : NanoHTTPD("127.0.0.1", port) {
            override fun serve(session: IHTTPSession): Response = respond(session)
        }
        http.makeSecure(StubTls.serverSocketFactory(), null)
        http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        server = http
        return this
    }

    fun stop() {
        server?.stop()
        server = null
    }

    // Test hooks.

    /** Tests only: gives the account a paid period from [startsAt] to [endsAt] (epoch seconds). */
    fun setEntitlementActive(startsAt: Long, endsAt: Long, source: String = "manual") =
        synchronized(lock) { entitlement = Entitlement("active", source, startsAt, endsAt) }

    /** The user turns the sign-in request with this user code down in Telegram. */
    fun denyLogin(userCode: String) = synchronized(lock) { logins.values.filter { it.userCode == userCode }.forEach { it.denied = true } }

    /** Every access token handed out so far stops working (refresh tokens stay valid). */
    fun expireAccessTokens() = synchronized(lock) {
        accessTokens.replaceAll { _, token -> Token(token.deviceId, 0) }
    }

    /** Signs a device in without the device login, for tests that need a session. */
    fun issueSession(deviceName: String = "Test device", installationId: String = UUID.randomUUID().toString()): Session =
        synchronized(lock) {
            val device = Device(UUID.randomUUID().toString(), deviceName, installationId)
            devices[device.id] = device
            issueTokens(device.id)
        }

    private fun respond(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val method = session.method.name
        val path = session.uri
        val reply = try {
            val length = session.headers["content-length"]?.toIntOrNull() ?: 0
            val bytes = ByteArray(length).also { DataInputStream(session.inputStream).readFully(it) }
            val body = if (length > 0) JSONObject(String(bytes, Charsets.UTF_8)) else JSONObject()
            val bearer = session.headers["authorization"]?.removePrefix("Bearer ")
            val query = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
            synchronized(lock) { log += "$method $path" }
            route(method, path, query, body, bearer)
        } catch (error: org.json.JSONException) {
            Reply.error(400, "invalid_request")
        }
        val status = object : NanoHTTPD.Response.IStatus {
            override fun getRequestStatus() = reply.status
            override fun getDescription() = "${reply.status} stand-in"
        }
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", reply.body.orEmpty())
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: JSONObject, bearer: String?): Reply {
        if (unavailable) return Reply.error(503, "unavailable")
        when ("$method $path") {
            "POST /v1/device-login/start" -> return startLogin(body)
            "POST /v1/device-login/poll" -> return pollLogin(body.getString("device_code"))
            "POST /v1/device-login/cancel" -> return synchronized(lock) {
                logins.remove(body.getString("device_code"))
                Reply.noContent
            }
            "POST /v1/auth/refresh" -> return refresh(body.getString("refresh_token"))
        }
        val deviceId = synchronized(lock) {
            accessTokens[bearer]?.takeIf { it.expiresAt > nowSeconds() }?.deviceId?.takeIf(devices::containsKey)
        } ?: return Reply.error(401, "unauthorized")
        return when {
            method == "POST" && path == "/v1/auth/logout" ->
                synchronized(lock) { removeDevice(deviceId); Reply.noContent }
            method == "GET" && path == "/v1/me" -> Reply.json(JSONObject().put("id", USER_ID).put("display_name", DISPLAY_NAME))
            method == "GET" && path == "/v1/me/devices" -> synchronized(lock) {
                Reply.json(JSONArray(devices.values.map { JSONObject().put("id", it.id).put("name", it.name) }))
            }
            method == "DELETE" && path.startsWith("/v1/me/devices/") -> synchronized(lock) {
                if (removeDevice(path.removePrefix("/v1/me/devices/"))) Reply.noContent else Reply.error(404, "not_found")
            }
            method == "POST" && path == "/v1/me/client-version" ->
                if (body.optLong("version_code") > 0 && body.optString("version_name").isNotBlank()) Reply.noContent
                else Reply.error(400, "invalid_request")
            method == "GET" && path == "/v1/entitlements" -> Reply.json(entitlements())
            method == "POST" && path == "/v1/payments/orders" -> synchronized(lock) {
                val id = UUID.randomUUID().toString().also { orders += it }
                Reply.json(JSONObject().put("order_id", id).put("status", "pending"), 201)
            }
            method == "POST" && path.startsWith("/v1/payments/orders/") && path.endsWith("/test-confirm") -> synchronized(lock) {
                // A test order is confirmed and nothing more: it never gives access.
                if (path.split('/')[4] in orders) Reply.json(JSONObject().put("status", "confirmed")) else Reply.error(404, "not_found")
            }
            method == "GET" && path == "/v1/site-access/details" -> siteAccessDetails(query["mirror"].orEmpty(), query["path"].orEmpty())
            method == "POST" && path == "/v1/me/library/sync" ->
                libraryHandler?.invoke(USER_ID, body) ?: Reply.error(404, "not_found")
            else -> Reply.error(404, "not_found")
        }
    }

    private fun startLogin(body: JSONObject): Reply = synchronized(lock) {
        val login = Login(
            deviceCode = UUID.randomUUID().toString(),
            userCode = (1..8).map { USER_CODE_ALPHABET.random() }.joinToString("").chunked(4).joinToString("-"),
            installationId = body.getString("installation_id"),
            deviceName = body.getString("device_name"),
            expiresAt = nowSeconds() + loginLifetimeSeconds,
        )
        logins[login.deviceCode] = login
        Reply.json(
            JSONObject()
                .put("device_code", login.deviceCode)
                .put("user_code", login.userCode)
                .put("verification_uri", "https://t.me/account_standin_bot?start=${login.userCode}")
                .put("expires_in", loginLifetimeSeconds)
                .put("interval", pollIntervalSeconds),
        )
    }

    private fun pollLogin(deviceCode: String): Reply = synchronized(lock) {
        val login = logins[deviceCode] ?: return Reply.json(JSONObject().put("status", "expired"))
        val status = when {
            login.denied -> "denied"
            nowSeconds() >= login.expiresAt -> "expired"
            login.polls++ < pollsBeforeAuthorized -> "pending"
            else -> "authorized"
        }
        if (status == "pending") return Reply.json(JSONObject().put("status", status))
        logins.remove(deviceCode)
        if (status != "authorized") return Reply.json(JSONObject().put("status", status))
        // Signing in again from the same installation replaces its old device.
        devices.values.filter { it.installationId == login.installationId }.map { it.id }.forEach(::removeDevice)
        if (devices.size >= maxDevices) return Reply.error(403, "device_limit")
        val device = Device(UUID.randomUUID().toString(), login.deviceName, login.installationId)
        devices[device.id] = device
        val session = issueTokens(device.id)
        Reply.json(
            JSONObject()
                .put("status", status)
                .put("access_token", session.accessToken)
                .put("refresh_token", session.refreshToken)
                .put("device_id", session.deviceId),
        )
    }

    private fun refresh(refreshToken: String): Reply = synchronized(lock) {
        // A refresh token is spent on use; the device keeps its place.
        val deviceId = refreshTokens.remove(refreshToken)?.takeIf(devices::containsKey)
            ?: return Reply.error(401, "invalid_grant")
        accessTokens.entries.removeAll { it.value.deviceId == deviceId }
        val session = issueTokens(deviceId)
        Reply.json(
            JSONObject()
                .put("access_token", session.accessToken)
                .put("refresh_token", session.refreshToken)
                .put("device_id", session.deviceId),
        )
    }

    private fun entitlements(): JSONObject = synchronized(lock) {
        val now = nowSeconds()
        val paid = entitlement
        val status = when {
            paid == null -> "none"
            paid.status == "active" && paid.endsAt != null && now >= paid.endsAt -> "expired"
            paid.status == "active" && paid.startsAt != null && now < paid.startsAt -> "scheduled"
            else -> paid.status
        }
        JSONObject()
            .put("entitlement", JSONObject()
                .put("status", status)
                .put("source", paid?.source ?: JSONObject.NULL)
                .put("starts_at", paid?.startsAt ?: JSONObject.NULL)
                .put("ends_at", paid?.endsAt ?: JSONObject.NULL))
            .put("trial", JSONObject().put("status", "none").put("starts_at", JSONObject.NULL).put("ends_at", JSONObject.NULL))
            .put("server_time", now)
    }

    private fun siteAccessDetails(mirror: String, path: String): Reply {
        if (entitlements().getJSONObject("entitlement").getString("status") != "active") {
            return Reply.error(403, "entitlement_required")
        }
        val source = siteDetails ?: return Reply.error(503, "site_access_unavailable")
        return source(mirror, path)?.let { Reply.json(it) } ?: Reply.error(404, "not_found")
    }

    private fun issueTokens(deviceId: String): Session {
        val session = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), deviceId)
        accessTokens[session.accessToken] = Token(deviceId, nowSeconds() + accessTokenLifetimeSeconds)
        refreshTokens[session.refreshToken] = deviceId
        return session
    }

    private fun removeDevice(id: String): Boolean {
        accessTokens.entries.removeAll { it.value.deviceId == id }
        refreshTokens.entries.removeAll { it.value == id }
        return devices.remove(id) != null
    }

    /** A film of the site catalog as the account server hands it out, with its pages on [mirror]. */
    private fun catalogDetails(catalog: JSONArray, mirror: String, path: String): JSONObject? {
        val id = Regex("/(\\d+)-[^/]*\\.html").matchEntire(path)?.groupValues?.get(1)?.toInt() ?: return null
        val film = (0 until catalog.length()).map(catalog::getJSONObject).firstOrNull { it.getInt("id") == id } ?: return null
        val player = "https://$mirror/player/$id/"
        val voices = film.getJSONArray("translations")
        return JSONObject()
            .put("title", film.getString("title"))
            .put("posterUrl", "https://$mirror/posters/$id.png")
            .put("description", film.getString("description"))
            .put("year", film.getInt("year"))
            .put("quality", film.getString("quality"))
            .put("translations", JSONArray((0 until voices.length()).map(voices::getJSONObject).map {
                JSONObject().put("name", it.getString("name")).put("id", it.get("id").toString())
                    .put("iframeUrl", "$player?translation=${it.get("id")}")
            }))
            .put("playerIframeUrl", player)
            .put("siteRating", film.optString("siteRating").replace(',', '.').toDoubleOrNull() ?: JSONObject.NULL)
    }

    companion object {
        private val siteCatalog: JSONArray? = AccountServerStandIn::class.java
            .getResourceAsStream("/com/welmevex/stubs/site/catalog.json")
            ?.use { JSONObject(it.reader(Charsets.UTF_8).readText()).getJSONArray("movies") }

        const val USER_ID = "user-1"
        const val DISPLAY_NAME = "Зритель"
        private const val USER_CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
