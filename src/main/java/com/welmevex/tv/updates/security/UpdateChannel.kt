/*
 * Pairs each update channel with its wire string and application id; fromWireValue matches exactly
 * and returns null for unknown strings.
 */
package com.welmevex.tv.updates.security

enum class UpdateChannel(
    val wireValue: String,
    val applicationId: String
) {
    KIN4IK("kin4ik", "com.kin4ik.tv"),
    STABLE("stable", "com.welmevex.tv");

    companion object {
        fun fromWireValue(value: String): UpdateChannel? =
            entries.firstOrNull { it.wireValue == value }
    }
}
