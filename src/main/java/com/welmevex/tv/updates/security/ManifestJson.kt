/*
 * Parses untrusted manifest bytes into a Gson JsonObject and derives canonical forms of that
 * object. parseObject works in stages: it checks the byte length, refuses a byte order mark and
 * decodes strict UTF-8. It then streams the tokens under strict rules to enforce a single root
 * object, unique names, a depth limit, valid numbers and paired surrogates. Only after that does
 * it build the tree. canonicalize and signingBytes both produce JCS output; signingBytes also
 * removes the signature field and prepends a separator chosen by schemaVersion.
 */
package com.welmevex.tv.updates.security

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import org.erdtman.jcs.JsonCanonicalizer
import java.io.IOException
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

internal object ManifestJson {
    fun parseObject(raw: ByteArray): JsonObject {
        // The accepted length is 1 to MAX_MANIFEST_BYTES (131072) bytes inclusive, so a
        // 131073-byte body fails before any decoding.
        if (raw.isEmpty() || raw.size > MAX_MANIFEST_BYTES) {
            throw ManifestJsonException("Manifest JSON has an invalid byte length")
        }
        // A leading UTF-8 byte order mark is refused rather than stripped.
        if (raw.size >= 3 &&
            raw[0] == 0xef.toByte() &&
            raw[1] == 0xbb.toByte() &&
            raw[2] == 0xbf.toByte()
        ) {
            throw ManifestJsonException("Manifest JSON must not contain a UTF-8 BOM")
        }
        val text = try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw))
                .toString()
        } catch (exception: CharacterCodingException) {
            // Strict decoding: malformed or unmappable input is rejected.
            throw ManifestJsonException("Manifest JSON is not valid UTF-8", exception)
        }
        try {
            JsonReader(StringReader(text)).use { reader ->
                // Validate the token stream before building the DOM: the root must be a
                // single object, with no duplicate names and no trailing data.
                reader.setStrictness(Strictness.STRICT)
                // This is checked before readValue, so a root array or scalar fails here even
                // though readValue would accept one.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    throw ManifestJsonException("Manifest root must be a JSON object")
                }
                readValue(reader, depth = 0)
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw ManifestJsonException("Manifest JSON has trailing data")
                }
            }
        } catch (exception: ManifestJsonException) {
            // Rethrown unchanged so the specific messages above are not replaced by the generic
            // malformed wrapper in the next catch.
            throw exception
        } catch (exception: Exception) {
            throw ManifestJsonException("Manifest JSON is malformed", exception)
        }
        // The second parse builds the tree from the same text and only runs after the streaming
        // pass has accepted it.
        return try {
            JsonParser.parseString(text).asJsonObject
        } catch (exception: Exception) {
            throw ManifestJsonException("Manifest root must be a JSON object", exception)
        }
    }

    /**
     * Serializes through Gson and re-parses with the JCS canonicalizer, which sorts keys and
     * normalizes numbers; IOException becomes ManifestJsonException.
     */
    fun canonicalize(value: JsonObject): String = try {
        JsonCanonicalizer(value.toString()).encodedString
    } catch (exception: IOException) {
        throw ManifestJsonException("Manifest cannot be canonicalized as JCS", exception)
    }

    /**
     * Returns a schema-specific prefix followed by the UTF-8 JCS form without the signature field,
     * e.g. {"schemaVersion":"2","b":1,"manifestSignature":"x"} gives DOMAIN_SEPARATOR_V2 then
     * {"b":1,"schemaVersion":"2"}.
     */
    fun signingBytes(value: JsonObject): ByteArray {
        // An absent schemaVersion yields null and reaches the else branch, so missing and unknown
        // versions both throw.
        val separator = when (value["schemaVersion"]?.asString) {
            "1" -> DOMAIN_SEPARATOR_V1
            "2" -> DOMAIN_SEPARATOR_V2
            else -> throw ManifestJsonException("Unsupported manifest signing domain")
        }
        // Works on a copy, so removing the signature field leaves the caller's object unchanged.
        val core = value.deepCopy()
        if (!core.has(SIGNATURE_FIELD)) {
            throw ManifestJsonException("Manifest is missing $SIGNATURE_FIELD")
        }
        core.remove(SIGNATURE_FIELD)
        val canonical = try {
            JsonCanonicalizer(core.toString()).encodedUTF8
        } catch (exception: IOException) {
            throw ManifestJsonException("Manifest cannot be canonicalized as JCS", exception)
        }
        // Array concatenation creates a new array and leaves the shared separator arrays
        // untouched.
        return separator + canonical
    }

    /**
     * Consumes exactly one value from the reader, recursing into containers; depth counts
     * enclosing containers, with the root object at 0.
     */
    private fun readValue(reader: JsonReader, depth: Int) {
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                // Containers are allowed at depths 0 through 31, so 32 nested levels pass and a
                // 33rd nested object or array throws.
                if (depth >= MAX_JSON_NESTING_DEPTH) {
                    throw ManifestJsonException("Manifest JSON exceeds the maximum nesting depth")
                }
                reader.beginObject()
                // The name set is scoped to one object, so the same key may still appear in
                // sibling or nested objects.
                val names = HashSet<String>()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    validateUnicode(name)
                    if (!names.add(name)) {
                        throw ManifestJsonException("Duplicate JSON property")
                    }
                    readValue(reader, depth + 1)
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                if (depth >= MAX_JSON_NESTING_DEPTH) {
                    throw ManifestJsonException("Manifest JSON exceeds the maximum nesting depth")
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    readValue(reader, depth + 1)
                }
                reader.endArray()
            }
            JsonToken.STRING -> validateUnicode(reader.nextString())
            JsonToken.NUMBER -> {
                // Check the lexeme against the JSON number grammar and reject values
                // that do not fit in a finite double.
                val lexeme = reader.nextString()
                // The grammar rejects lexemes such as 01, 1., .5 or +1.
                if (!JSON_NUMBER.matches(lexeme)) {
                    throw ManifestJsonException("Manifest contains an invalid JSON number")
                }
                // A lexeme such as 1e400 matches the grammar but parses to Infinity, so it is
                // refused here.
                val value = lexeme.toDoubleOrNull()
                if (value == null || value.isInfinite() || value.isNaN()) {
                    throw ManifestJsonException("Manifest number is outside the IEEE-754 range")
                }
            }
            // Booleans and nulls are consumed only to advance the reader and get no further
            // checks.
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> reader.nextNull()
            else -> throw ManifestJsonException("Manifest contains an unexpected JSON token")
        }
    }

    private fun validateUnicode(value: String) {
        var index = 0
        while (index < value.length) {
            if (value[index].isHighSurrogate()) {
                // A high surrogate must be followed by a low surrogate; skip the whole pair.
                if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) {
                    throw ManifestJsonException("Manifest contains an unpaired Unicode surrogate")
                }
                index += 2
                continue
            }
            if (value[index].isLowSurrogate()) {
                throw ManifestJsonException("Manifest contains an unpaired Unicode surrogate")
            }
            index++
        }
    }
}
