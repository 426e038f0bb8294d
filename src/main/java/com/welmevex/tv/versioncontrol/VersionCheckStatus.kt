/*
 * Possible states of a version check, covering both in-progress states and outcomes.
 */
package com.welmevex.tv.versioncontrol

enum class VersionCheckStatus {
    DISABLED,
    IDLE,
    CHECKING,
    COMPATIBLE,
    UPDATE_REQUIRED,
    UNAVAILABLE,
}
