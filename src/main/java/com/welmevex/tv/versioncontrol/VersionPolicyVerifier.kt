/*
 * Authenticates a size-bounded, strictly decoded UTF-8 JSON version policy with an Ed25519 key and
 * turns it into a VersionPolicy. verify runs its checks in a fixed order: length, decoding, object
 * parsing, exact field set and schema version, key identifier, then a signature over a
 * domain-separated canonical form of every field except the signature. Only after that does it
 * check channel, package, value ranges and the time window. Every rejection ends in fail, which
 * throws a VersionPolicyVerificationException carrying the failure kind. The only state is the
 * copied key, its hash and the injected clock, all fixed at construction.
 */
package com.welmevex.tv.versioncontrol

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Clock
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.erdtman.jcs.JsonCanonicalizer

/**
 * Verifies the complete signed JSON bytes before any policy value may influence behaviour.
 *
 * The signature covers a versioned byte-oriented UTF-8 canonical representation, so parser
 * whitespace/key-order differences cannot change the signed meaning. The receiver checks
 * the payload against its configured channel, package identity and signing-key identifier;
 * the payload does not name its own trust root. Signature material is accepted only as
 * unpadded base64url. Valid control inputs return policy data; malformed, unknown,
 * wrong-subject, unsigned or expired inputs throw typed failures and must not alter state.
 */
class VersionPolicyVerifier(
    publicKey: ByteArray,
    private val expectedChannel: String,
    private val expectedPackageName: String,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Copied so that later changes to the caller's array cannot alter the key used for
     * verification.
     */
    private val publicKey = publicKey.copyOf()
    /**
     * Lowercase hex SHA-256 of the key bytes, 64 characters long; a policy's keyId field must
     * equal it exactly.
     */
    private val keyId = sha256Hex(publicKey)

    private companion object {
        const val MAX_POLICY_BYTES = 32_768
        const val MAX_MESSAGE_LENGTH = 500
        // Thirty days, 2,592,000 seconds, is the longest allowed gap between issuedAt and
        // expiresAt.
        const val MAX_POLICY_LIFETIME_SECONDS = 30L * 24L * 60L * 60L
        // Allows an issuedAt up to 300 seconds ahead of the local clock.
        const val MAX_CLOCK_SKEW_SECONDS = 5L * 60L
        const val MAX_UNIX_TIMESTAMP = 253_402_300_799L
        const val MAX_ANDROID_VERSION_CODE = 2_100_000_000L

        // Accepts a plain decimal with no sign, leading zero, fraction or exponent: "0" and "42"
        // match, while "007", "-1", "1.0" and "1e3" do not.
        private val INTEGER_PATTERN = Regex("(?:0|[1-9][0-9]*)")
        private val DOMAIN_SEPARATOR =
            "welmevex-version-policy-v1\n".toByteArray(StandardCharsets.US_ASCII)
        // Compared by set equality with the parsed keys, so a policy missing any field or carrying
        // an extra one is rejected.
        private val REQUIRED_FIELDS = setOf(
            "schemaVersion",
            "channel",
            "packageName",
            "minimumVersionCode",
            "message",
            "issuedAt",
            "expiresAt",
            "keyId",
            "policySignature",
        )

        fun sha256Hex(value: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(value).joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
    }

    init {
        require(publicKey.size == 32) { "Ed25519 public key must contain 32 bytes" }
        require(expectedChannel.isNotBlank() && expectedPackageName.isNotBlank())
    }

    fun verify(raw: ByteArray): VersionPolicy {
        // Empty input or input over 32,768 bytes is rejected before any decoding work.
        if (raw.isEmpty() || raw.size > MAX_POLICY_BYTES) {
            fail(VersionPolicyVerificationFailure.INVALID_JSON, "Policy byte length is invalid")
        }

        val json = try {
            // A REPORT decoder throws on invalid byte sequences instead of substituting
            // replacement characters.
            StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw))
                .toString()
        } catch (exception: CharacterCodingException) {
            throw VersionPolicyVerificationException(
                VersionPolicyVerificationFailure.INVALID_JSON,
                "Policy is not UTF-8",
                exception,
            )
        }

        val root = try {
            // Any parse error, or a root that is an array or primitive, throws here and is
            // reported as INVALID_JSON.
            JsonParser.parseString(json).asJsonObject
        } catch (exception: Exception) {
            throw VersionPolicyVerificationException(
                VersionPolicyVerificationFailure.INVALID_JSON,
                "Policy root is not an object",
                exception,
            )
        }
        // The || short-circuits, so schemaVersion is read only once the field set is known to be
        // exact; it must be the integer 1.
        if (root.keySet() != REQUIRED_FIELDS || integer(root, "schemaVersion", 1, 1) != 1L) {
            fail(VersionPolicyVerificationFailure.INVALID_SCHEMA, "Policy fields do not match schema v1")
        }
        // Checked before the signature, so a policy naming another key fails as
        // UNKNOWN_SIGNING_KEY rather than INVALID_SIGNATURE.
        if (requiredString(root, "keyId") != keyId) {
            fail(VersionPolicyVerificationFailure.UNKNOWN_SIGNING_KEY, "Policy signing key is not trusted")
        }

        val signature = decodeSignature(requiredString(root, "policySignature"))
        // The signature field is removed from a deep copy, which leaves root unchanged for the
        // reads that follow.
        val unsigned = root.deepCopy().apply { remove("policySignature") }
        // The signed bytes are the ASCII separator followed by the UTF-8 canonical JSON of the
        // remaining eight fields, so the key order and whitespace of the received text do not
        // affect the result.
        val signedBytes = DOMAIN_SEPARATOR + JsonCanonicalizer(unsigned.toString())
            .encodedString.toByteArray(StandardCharsets.UTF_8)
        val valid = try {
            val verifier = Ed25519Signer().apply {
                init(false, Ed25519PublicKeyParameters(publicKey, 0))
                update(signedBytes, 0, signedBytes.size)
            }
            verifier.verifySignature(signature)
        } catch (exception: Exception) {
            false
        }
        if (!valid) {
            fail(VersionPolicyVerificationFailure.INVALID_SIGNATURE, "Policy signature is invalid")
        }

        // Checked only after the signature passes, so a correctly signed policy for another
        // channel or package is still rejected.
        if (requiredString(root, "channel") != expectedChannel ||
            requiredString(root, "packageName") != expectedPackageName
        ) {
            fail(VersionPolicyVerificationFailure.IDENTITY_MISMATCH, "Policy targets another application")
        }

        val minimum = integer(
            root,
            "minimumVersionCode",
            minimum = 1,
            maximum = MAX_ANDROID_VERSION_CODE,
        )
        val message = requiredString(root, "message")
        if (message.length > MAX_MESSAGE_LENGTH) {
            fail(VersionPolicyVerificationFailure.INVALID_SCHEMA, "Policy message is too long")
        }
        val issuedAt = integer(root, "issuedAt", 0, MAX_UNIX_TIMESTAMP)
        val expiresAt = integer(root, "expiresAt", 0, MAX_UNIX_TIMESTAMP)
        val now = clock.instant().epochSecond
        // With now = 1,000, an issuedAt of 1,300 passes the skew test and 1,301 fails; expiresAt
        // must be at least 1,001 and also greater than issuedAt.
        if (expiresAt <= issuedAt ||
            expiresAt - issuedAt > MAX_POLICY_LIFETIME_SECONDS ||
            issuedAt > now + MAX_CLOCK_SKEW_SECONDS ||
            expiresAt <= now
        ) {
            fail(VersionPolicyVerificationFailure.OUT_OF_VALIDITY_WINDOW, "Policy validity window is invalid")
        }
        return VersionPolicy(minimum, message, issuedAt, expiresAt)
    }

    private fun requiredString(json: JsonObject, name: String): String {
        val value = json.get(name)
        // Only JSON strings pass; a number or boolean is rejected even though asString could
        // render it as text.
        if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
            fail(VersionPolicyVerificationFailure.INVALID_SCHEMA, "$name must be a string")
        }
        return value.asString
    }

    private fun integer(json: JsonObject, name: String, minimum: Long, maximum: Long): Long {
        val value = json.get(name)
        // Reject textual and fractional numbers instead of relying on parser coercion.
        if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isNumber ||
            !INTEGER_PATTERN.matches(value.asString)
        ) {
            fail(VersionPolicyVerificationFailure.INVALID_SCHEMA, "$name must be an integer")
        }
        // The regex checks only the digit form, so a value too long for a Long fails toLongOrNull
        // and gets the same range failure.
        val parsed = value.asString.toLongOrNull()?.takeIf { it in minimum..maximum }
        return parsed ?: fail(VersionPolicyVerificationFailure.INVALID_SCHEMA, "$name is outside its allowed range")
    }

    private fun decodeSignature(value: String): ByteArray {
        return try {
            val decoded = Base64.getUrlDecoder().decode(value)
            // Require exactly 64 bytes in one canonical, unpadded encoding.
            require(decoded.size == 64)
            // Re-encoding must reproduce the input exactly, which rejects padded text and any
            // other non-canonical spelling of the same 64 bytes.
            require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value)
            decoded
        } catch (exception: Exception) {
            // Decoder errors and failed require checks both become INVALID_SCHEMA.
            fail(VersionPolicyVerificationFailure.INVALID_SCHEMA, "Policy signature encoding is invalid")
        }
    }

    /**
     * Declared as Nothing, so callers such as the elvis on the range check can use it as an
     * expression that never returns.
     */
    private fun fail(failure: VersionPolicyVerificationFailure, message: String): Nothing {
        throw VersionPolicyVerificationException(failure, message)
    }
}
