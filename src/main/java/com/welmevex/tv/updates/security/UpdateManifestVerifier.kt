/*
 * Checks a raw update manifest against a fixed set of trusted Ed25519 keys and against the
 * identity of the installed app, then decides whether it offers a newer build. The verify method
 * parses the bytes through ManifestJson and validates the exact schema with parseSchema. It then
 * looks up the signing key by the manifest's keyId and verifies the signature over
 * ManifestJson.signingBytes. For schema version 2 it checks the time window against the injected
 * clock, and then it checks channel, package, SDK, ABI and signer compatibility. Rejections are
 * raised through fail as ManifestVerificationException tagged with a ManifestVerificationFailure
 * category.
 */
package com.welmevex.tv.updates.security

import com.google.gson.JsonObject
import java.net.URI
import java.security.MessageDigest
import java.time.Clock
import java.util.Base64

class UpdateManifestVerifier(
    trustedKeys: Map<String, ByteArray>,
    private val requireFreshness: Boolean = false,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Each entry is validated at construction: the keyId must be the lowercase SHA-256 hex of the
     * exact 32-byte key it maps to. The stored array is a copy, so changes the caller later makes
     * to its own array do not alter the trusted key.
     */
    private val trustedKeys: Map<String, ByteArray> = buildMap {
        for ((requestedKeyId, publicKey) in trustedKeys) {
            require(KEY_ID_PATTERN.matches(requestedKeyId)) {
                "Trusted manifest keyId must be lowercase SHA-256 hex"
            }
            require(publicKey.size == ED25519_PUBLIC_KEY_BYTES) {
                "Trusted Ed25519 public key must be 32 bytes"
            }
            require(requestedKeyId == sha256Hex(publicKey)) {
                "Trusted keyId does not match its Ed25519 public key"
            }
            put(requestedKeyId, publicKey.copyOf())
        }
    }

    /**
     * Returns UpToDate or UpdateAvailable only after every check passes; any rejection is thrown
     * rather than returned.
     */
    fun verify(raw: ByteArray, expected: UpdateClientIdentity): ManifestCheckResult {
        val json = try {
            ManifestJson.parseObject(raw)
        } catch (exception: Exception) {
            throw ManifestVerificationException(
                ManifestVerificationFailure.INVALID_JSON,
                "Manifest JSON is invalid",
                exception,
            )
        }

        // Schema checks run before the key lookup, so the keyId used below has already matched the
        // 64-hex pattern and the field set is exact.
        val manifest = parseSchema(json)
        val verificationKey = trustedKeys[manifest.keyId]
            ?: fail(ManifestVerificationFailure.UNKNOWN_SIGNING_KEY, "Manifest signing key is not trusted")
        // The signature string must be canonical unpadded Base64URL that decodes to exactly 64
        // bytes.
        val signature = decodeBase64Url(requiredString(json, "manifestSignature"), ED25519_SIGNATURE_BYTES)
        val signingBytes = try {
            ManifestJson.signingBytes(json)
        } catch (exception: Exception) {
            throw ManifestVerificationException(
                ManifestVerificationFailure.INVALID_JSON,
                "Manifest signing payload is invalid",
                exception,
            )
        }
        if (!Ed25519ManifestSignature.verify(signingBytes, verificationKey, signature)) {
            fail(ManifestVerificationFailure.INVALID_SIGNATURE, "Manifest signature is invalid")
        }

        // Freshness is enforced only after the signature has been verified.
        val schemaVersion = integer(json, "schemaVersion", 1L, 2L)
        if (requireFreshness && schemaVersion != 2L) {
            fail(ManifestVerificationFailure.MANIFEST_FRESHNESS_REQUIRED, "Production requires a time-bound manifest")
        }
        if (schemaVersion == 2L) {
            val issuedAt = integer(json, "issuedAt", 0L, MAX_UNIX_TIMESTAMP)
            val expiresAt = integer(json, "expiresAt", 0L, MAX_UNIX_TIMESTAMP)
            val now = clock.instant().epochSecond
            // For example, with now = 1000, a manifest issued at 1250 is still accepted because of
            // the 300-second skew allowance, but one issued at 1301 is not. An expiresAt equal to
            // now counts as expired, and a lifetime longer than 2,592,000 seconds is rejected even
            // if the manifest is currently valid.
            if (
                expiresAt <= issuedAt ||
                expiresAt - issuedAt > MAX_MANIFEST_LIFETIME_SECONDS ||
                issuedAt > now + MAX_CLOCK_SKEW_SECONDS ||
                expiresAt <= now
            ) {
                fail(ManifestVerificationFailure.MANIFEST_OUT_OF_VALIDITY_WINDOW, "Manifest validity window has expired or is invalid")
            }
        }

        validateIdentityAndCompatibility(manifest, expected)
        // An equal versionCode is treated as up to date, so a reinstall or downgrade is never
        // reported as an available update.
        if (manifest.versionCode <= expected.installedVersionCode) {
            return ManifestCheckResult.UpToDate(expected.installedVersionCode, manifest.versionCode)
        }
        return ManifestCheckResult.UpdateAvailable(manifest)
    }

    private fun parseSchema(json: JsonObject): UpdateManifest {
        val schemaVersion = integer(json, "schemaVersion", 1L, 2L)
        // The comparison is exact set equality, so both missing and extra keys fail. A version 1
        // manifest that carries issuedAt or expiresAt is rejected, and so is a version 2 manifest
        // without them.
        val expectedFields = if (schemaVersion == 1L) REQUIRED_FIELDS else REQUIRED_FIELDS_V2
        if (json.keySet() != expectedFields) {
            fail(
                ManifestVerificationFailure.INVALID_SCHEMA,
                "Manifest fields do not match schema version $schemaVersion",
            )
        }

        val channelWireValue = requiredString(json, "channel")
        val channel = UpdateChannel.fromWireValue(channelWireValue)
            ?: fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest channel is unsupported")
        val packageName = requiredString(json, "packageName")
        val versionName = requiredString(json, "versionName")
        if (versionName.isBlank() || versionName.length > 64) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest versionName is invalid")
        }
        // versionCode must be between 1 and 2,100,000,000. It stays a Long here, but it fits in an
        // Int.
        val versionCode = integer(json, "versionCode", 1L, MAX_ANDROID_VERSION_CODE.toLong())
        val minSdk = integer(json, "minSdk", 1L, MAX_ANDROID_SDK).toInt()
        val supportedAbis = stringArray(json, "supportedAbis")
        // The list must be non-empty, free of duplicates, and drawn only from SUPPORTED_ABIS.
        if (
            supportedAbis.isEmpty() ||
            supportedAbis.size != supportedAbis.toSet().size ||
            supportedAbis.any { it !in SUPPORTED_ABIS }
        ) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest supportedAbis is invalid")
        }
        // "universal" may only appear alone. For example, ["universal"] passes, while
        // ["universal", "x86"] fails.
        if ("universal" in supportedAbis && supportedAbis.size != 1) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "universal cannot be combined with individual ABIs")
        }
        val releaseNotes = requiredString(json, "releaseNotes")
        if (releaseNotes.length > MAX_RELEASE_NOTES_LENGTH) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest release notes are too long")
        }
        val artifactUrl = requiredString(json, "artifactUrl")
        val sizeBytes = integer(json, "sizeBytes", 1L, MAX_DECLARED_APK_SIZE_BYTES)
        val sha256 = requiredString(json, "sha256")
        val signerCertificateSha256 = requiredString(json, "signerCertificateSha256")
        val keyId = requiredString(json, "keyId")
        if (
            !SHA256_PATTERN.matches(sha256) ||
            !SHA256_PATTERN.matches(signerCertificateSha256) ||
            !KEY_ID_PATTERN.matches(keyId)
        ) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest digest or keyId has an invalid format")
        }
        validateArtifactUrl(artifactUrl)
        return UpdateManifest(
            channel = channel,
            packageName = packageName,
            versionName = versionName,
            versionCode = versionCode,
            minSdk = minSdk,
            supportedAbis = supportedAbis,
            releaseNotes = releaseNotes,
            artifactUrl = artifactUrl,
            sizeBytes = sizeBytes,
            sha256 = sha256,
            signerCertificateSha256 = signerCertificateSha256,
            keyId = keyId,
            issuedAt = if (schemaVersion == 2L) integer(json, "issuedAt", 0L, MAX_UNIX_TIMESTAMP) else null,
            expiresAt = if (schemaVersion == 2L) integer(json, "expiresAt", 0L, MAX_UNIX_TIMESTAMP) else null,
        )
    }

    private fun validateIdentityAndCompatibility(
        manifest: UpdateManifest,
        expected: UpdateClientIdentity,
    ) {
        // The manifest must target the caller's channel and package, and each side's package must
        // equal its channel's applicationId. A mismatched expected identity is therefore rejected
        // as well.
        if (
            manifest.channel != expected.channel ||
            manifest.packageName != expected.packageName ||
            manifest.packageName != manifest.channel.applicationId ||
            expected.packageName != expected.channel.applicationId
        ) {
            fail(ManifestVerificationFailure.IDENTITY_MISMATCH, "Manifest package/channel does not match this app")
        }
        // An installedVersionCode of 0 is allowed, so any manifest versionCode of 1 or more would
        // count as newer.
        if (expected.installedVersionCode < 0 || expected.sdkInt < 1 || expected.supportedAbis.isEmpty()) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Installed app compatibility identity is invalid")
        }
        if (expected.sdkInt < manifest.minSdk) {
            fail(ManifestVerificationFailure.SDK_INCOMPATIBLE, "Manifest requires a newer Android SDK")
        }
        // A universal APK fits any device. Otherwise at least one manifest ABI must appear in the
        // device's list; for example, ["arm64-v8a"] against a device list of ["armeabi-v7a"]
        // fails.
        if ("universal" !in manifest.supportedAbis && manifest.supportedAbis.none(expected.supportedAbis::contains)) {
            fail(ManifestVerificationFailure.ABI_INCOMPATIBLE, "Manifest APK does not support this device ABI")
        }
        if (manifest.signerCertificateSha256 !in expected.allowedSignerCertificateSha256) {
            fail(ManifestVerificationFailure.SIGNER_NOT_ALLOWED, "Manifest APK signer is not approved for this app")
        }
    }

    private fun validateArtifactUrl(value: String) {
        val uri = try {
            URI(value)
        } catch (exception: Exception) {
            throw ManifestVerificationException(
                ManifestVerificationFailure.INVALID_ARTIFACT_METADATA,
                "Manifest APK URL is invalid",
                exception,
            )
        }
        // The URL must be HTTPS with a non-blank host and no user info, query or fragment, and its
        // path must end in .apk, ignoring case. A port of -1 means that no port was given.
        val secureEndpoint = uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            uri.rawQuery == null &&
            uri.port in -1..65_535 &&
            (uri.rawPath ?: "").endsWith(".apk", ignoreCase = true)
        if (!secureEndpoint) {
            fail(ManifestVerificationFailure.INVALID_ARTIFACT_METADATA, "Manifest APK URL must be a plain HTTPS .apk URL")
        }
    }

    private fun requiredString(json: JsonObject, name: String): String {
        val primitive = json.get(name)
        // Numbers, booleans, null, objects and arrays all fail here; only a JSON string primitive
        // is accepted.
        if (primitive == null || !primitive.isJsonPrimitive || !primitive.asJsonPrimitive.isString) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest field '$name' must be a string")
        }
        return primitive.asString
    }

    private fun integer(json: JsonObject, name: String, minimum: Long, maximum: Long): Long {
        val primitive = json.get(name)
        if (primitive == null || !primitive.isJsonPrimitive || !primitive.asJsonPrimitive.isNumber) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest field '$name' must be an integer")
        }
        // The number's text form is matched rather than its parsed value, so forms such as 1.0,
        // -1, 1e3 or 01 are rejected instead of being silently converted.
        val token = primitive.asString
        if (!POSITIVE_INTEGER_PATTERN.matches(token)) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest field '$name' must be an integer token")
        }
        // toLongOrNull returns null for digit strings beyond the Long range, and that case is
        // reported as out of range.
        val value = token.toLongOrNull()
            ?: fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest field '$name' is out of range")
        if (value !in minimum..maximum) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest field '$name' is outside the allowed range")
        }
        return value
    }

    private fun stringArray(json: JsonObject, name: String): List<String> {
        val value = json.get(name)
        if (value == null || !value.isJsonArray) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest field '$name' must be an array")
        }
        // Any non-string element rejects the whole array. An empty array yields an empty list,
        // which the ABI check then rejects.
        return buildList {
            for (element in value.asJsonArray) {
                if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
                    fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest field '$name' must contain strings")
                }
                add(element.asString)
            }
        }
    }

    private fun decodeBase64Url(value: String, expectedSize: Int): ByteArray {
        if (!BASE64URL_PATTERN.matches(value)) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest signature must be unpadded Base64URL")
        }
        val decoded = try {
            Base64.getUrlDecoder().decode(value)
        } catch (exception: Exception) {
            throw ManifestVerificationException(
                ManifestVerificationFailure.INVALID_SCHEMA,
                "Manifest signature is not valid Base64URL",
                exception,
            )
        }
        // Re-encoding the decoded bytes and comparing the result with the input rejects
        // alternative spellings, such as nonzero trailing bits, that decode to the same bytes.
        // Exactly 64 bytes correspond to 86 Base64URL characters.
        if (decoded.size != expectedSize || Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != value) {
            fail(ManifestVerificationFailure.INVALID_SCHEMA, "Manifest signature has a noncanonical encoding or length")
        }
        return decoded
    }

    /**
     * Formats each byte as two lowercase hex digits, which yields 64 characters and matches
     * KEY_ID_PATTERN.
     */
    private fun sha256Hex(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value)
            .joinToString(separator = "") { "%02x".format(it) }

    /**
     * The Nothing return type lets callers use fail after ?: or inside conditions, and lets the
     * compiler treat the code that follows as unreachable.
     */
    private fun fail(failure: ManifestVerificationFailure, message: String): Nothing =
        throw ManifestVerificationException(failure, message)

    private companion object {
        const val MAX_ANDROID_VERSION_CODE = 2_100_000_000
        const val MAX_ANDROID_SDK = 1_000L
        // 2^31 bytes, one more than Int.MAX_VALUE, so the declared size can exceed the Int range.
        const val MAX_DECLARED_APK_SIZE_BYTES = 2_147_483_648L
        const val MAX_RELEASE_NOTES_LENGTH = 4_000
        const val ED25519_PUBLIC_KEY_BYTES = 32
        const val ED25519_SIGNATURE_BYTES = 64
        // 30 days, which is 2,592,000 seconds.
        const val MAX_MANIFEST_LIFETIME_SECONDS = 30L * 24L * 60L * 60L
        // Five minutes of tolerance for an issuedAt that lies slightly in the future.
        const val MAX_CLOCK_SKEW_SECONDS = 5L * 60L
        const val MAX_UNIX_TIMESTAMP = 253_402_300_799L

        private val REQUIRED_FIELDS = setOf(
            "schemaVersion",
            "channel",
            "packageName",
            "versionName",
            "versionCode",
            "minSdk",
            "supportedAbis",
            "releaseNotes",
            "artifactUrl",
            "sizeBytes",
            "sha256",
            "signerCertificateSha256",
            "keyId",
            "manifestSignature",
        )
        private val REQUIRED_FIELDS_V2 = REQUIRED_FIELDS + setOf("issuedAt", "expiresAt")
        // Accepts 0 or digits without leading zeros, and allows no sign, fraction or exponent.
        private val POSITIVE_INTEGER_PATTERN = Regex("(?:0|[1-9][0-9]*)")
        private val SHA256_PATTERN = Regex("[0-9a-f]{64}")
        private val KEY_ID_PATTERN = SHA256_PATTERN
        // Padding characters are not allowed, so a padded signature fails before decoding.
        private val BASE64URL_PATTERN = Regex("[A-Za-z0-9_-]+")
        private val SUPPORTED_ABIS = setOf("universal", "armeabi-v7a", "arm64-v8a", "x86", "x86_64")
    }
}
