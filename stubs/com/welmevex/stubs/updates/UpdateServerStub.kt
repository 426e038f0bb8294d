// Stand-in for the update server (not part of the app): serves, over HTTPS on 127.0.0.1, a signed
// update manifest (manifest.json), a signed version policy (version-policy.json) in the same folder
// and the APK files they point at. It signs with its own Ed25519 key pair made at start (the app's
// built-in key has no private half here); runs and tests hand its manifest URL and public key to
// the app through UpdateConfiguration's system properties. APK files carry a strong ETag and
// answer Range/If-Range with 206. Releases it builds itself (ReleaseApk) are signed by its release
// key, whose certificate the installed app carries.
package com.welmevex.stubs.updates

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.welmevex.stubs.tls.StubTls
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.erdtman.jcs.JsonCanonicalizer

class UpdateServerStub(
    private val channel: String,
    private val packageName: String,
) : NanoHTTPD("127.0.0.1", 0) {
    private val privateKey = Ed25519PrivateKeyParameters(SecureRandom())
    val publicKey: ByteArray = privateKey.generatePublicKey().encoded
    /** The public key as the app reads it: unpadded base64url. */
    val publicKeyBase64Url: String = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey)
    private val keyId = sha256Hex(publicKey)
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** When set, the next APK response stops after this many body bytes and closes the connection. */
    @Volatile
    var cutNextArtifactAfter: Long? = null

    /** When set, APK bodies are sent at about this many bytes a second, as over a slow network. */
    @Volatile
    var artifactBytesPerSecond: Long? = null

    /** The key this server's releases are signed with. */
    val releaseKey by lazy { ReleaseKey("release") }

    init {
        makeSecure(StubTls.serverSocketFactory(), null)
        start(SOCKET_READ_TIMEOUT, true)
    }

    val baseUrl: String get() = "https://127.0.0.1:$listeningPort$FOLDER"
    val manifestUrl: String get() = baseUrl + "manifest.json"

    /** Puts [bytes] at [name] in the update folder, e.g. an APK, or the manifest replaced by other bytes. */
    fun putFile(name: String, bytes: ByteArray) {
        files[FOLDER + name] = bytes.copyOf()
    }

    /**
     * Publishes [apk] as release [versionCode] and a schema-2 manifest for it, signed with this
     * server's key; size and SHA-256 describe [apk]. Returns the served manifest bytes.
     */
    fun publishRelease(
        versionCode: Long,
        versionName: String,
        apk: ByteArray,
        signerCertificateSha256: String,
        issuedAt: Long,
        expiresAt: Long,
        releaseNotes: String = "",
        minSdk: Int = 23,
        supportedAbis: List<String> = listOf("universal"),
    ): ByteArray {
        val apkName = "release-$versionCode.apk"
        putFile(apkName, apk)
        val manifest = JsonObject().apply {
            addProperty("schemaVersion", 2)
            addProperty("channel", channel)
            addProperty("packageName", packageName)
            addProperty("versionName", versionName)
            addProperty("versionCode", versionCode)
            addProperty("minSdk", minSdk)
            add("supportedAbis", JsonArray().apply { supportedAbis.forEach(::add) })
            addProperty("releaseNotes", releaseNotes)
            addProperty("artifactUrl", baseUrl + apkName)
            addProperty("sizeBytes", apk.size)
            addProperty("sha256", sha256Hex(apk))
            addProperty("signerCertificateSha256", signerCertificateSha256)
            addProperty("keyId", keyId)
            addProperty("issuedAt", issuedAt)
            addProperty("expiresAt", expiresAt)
        }
        return signAndPut("manifest.json", manifest, MANIFEST_DOMAIN, "manifestSignature")
    }

    /**
     * Builds release [versionCode] of the channel's package (ReleaseApk: aapt, then jarsigner with
     * [signedBy]) and publishes it, valid for a day from now; the manifest names [releaseKey]'s
     * certificate as the signer.
     */
    fun publishBuiltRelease(
        versionCode: Long,
        versionName: String,
        releaseNotes: String = "",
        signedBy: ReleaseKey = releaseKey,
        minSdk: Int = 23,
        payloadBytes: Int = 2 * 1024 * 1024,
    ): ByteArray {
        val now = System.currentTimeMillis() / 1000
        val apk = ReleaseApk.build(packageName, versionCode, versionName, minSdk, signedBy, payloadBytes)
        return publishRelease(
            versionCode, versionName, apk, releaseKey.certificateSha256, now - 60, now + 86_400, releaseNotes, minSdk,
        )
    }

    /** Publishes a signed schema-1 version policy. Returns the served bytes. */
    fun publishPolicy(minimumVersionCode: Long, message: String, issuedAt: Long, expiresAt: Long): ByteArray {
        val policy = JsonObject().apply {
            addProperty("schemaVersion", 1)
            addProperty("channel", channel)
            addProperty("packageName", packageName)
            addProperty("minimumVersionCode", minimumVersionCode)
            addProperty("message", message)
            addProperty("issuedAt", issuedAt)
            addProperty("expiresAt", expiresAt)
            addProperty("keyId", keyId)
        }
        return signAndPut("version-policy.json", policy, POLICY_DOMAIN, "policySignature")
    }

    // The signature covers the domain line and the RFC 8785 canonical JSON of the unsigned object.
    private fun signAndPut(name: String, document: JsonObject, domain: String, signatureField: String): ByteArray {
        val signed = domain.toByteArray(Charsets.US_ASCII) + JsonCanonicalizer(document.toString()).encodedUTF8
        val signature = Ed25519Signer().run {
            init(true, privateKey)
            update(signed, 0, signed.size)
            generateSignature()
        }
        document.addProperty(signatureField, Base64.getUrlEncoder().withoutPadding().encodeToString(signature))
        val bytes = document.toString().toByteArray(Charsets.UTF_8)
        putFile(name, bytes)
        return bytes
    }

    override fun useGzipWhenAccepted(response: Response): Boolean = false

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.GET) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "GET only")
        }
        val body = files[session.uri]
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        if (!session.uri.endsWith(".apk")) {
            return bytesResponse(Response.Status.OK, "application/json", body, 0, body.size.toLong())
        }
        return serveApk(session, body)
    }

    private fun serveApk(session: IHTTPSession, apk: ByteArray): Response {
        val size = apk.size.toLong()
        val etag = "\"" + sha256Hex(apk).take(32) + "\""
        val range = session.headers["range"]?.let { RANGE.matchEntire(it.trim()) }
        val ifRange = session.headers["if-range"]
        // A Range is honoured only while If-Range (when sent) still names this entity.
        val response = if (range == null || (ifRange != null && ifRange != etag)) {
            bytesResponse(Response.Status.OK, APK_MIME, apk, 0, size)
        } else {
            val start = range.groupValues[1].toLong()
            val end = range.groupValues[2].toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
            if (start >= size || end < start) {
                return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                    .apply { addHeader("Content-Range", "bytes */$size") }
            }
            bytesResponse(Response.Status.PARTIAL_CONTENT, APK_MIME, apk, start, end - start + 1)
                .apply { addHeader("Content-Range", "bytes $start-$end/$size") }
        }
        response.addHeader("ETag", etag)
        response.addHeader("Accept-Ranges", "bytes")
        return response
    }

    // The declared length is always the full one; a cut sends fewer bytes and closes the connection.
    private fun bytesResponse(status: Response.Status, mime: String, bytes: ByteArray, offset: Long, length: Long): Response {
        val cut = if (mime == APK_MIME) cutNextArtifactAfter?.also { cutNextArtifactAfter = null } else null
        val sent = cut?.coerceAtMost(length) ?: length
        val body = ByteArrayInputStream(bytes, offset.toInt(), sent.toInt())
        val rate = if (mime == APK_MIME) artifactBytesPerSecond else null
        return newFixedLengthResponse(status, mime, if (rate == null) body else Paced(body, rate), length)
            .apply { if (cut != null) closeConnection(true) }
    }

    // Hands out at most a tenth of a second's bytes per read, a tenth of a second apart.
    private class Paced(input: InputStream, private val bytesPerSecond: Long) : FilterInputStream(input) {
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            Thread.sleep(100)
            return super.read(b, off, len.coerceAtMost((bytesPerSecond / 10).toInt().coerceAtLeast(1)))
        }
    }

    private companion object {
        const val FOLDER = "/updates/"
        const val APK_MIME = "application/vnd.android.package-archive"
        const val MANIFEST_DOMAIN = "welmevex-update-manifest-v2\n"
        const val POLICY_DOMAIN = "welmevex-version-policy-v1\n"
        val RANGE = Regex("bytes=([0-9]+)-([0-9]*)")

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
