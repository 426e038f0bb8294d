/*
 * Carries total device memory in bytes and the derived low-RAM flag.
 */
package com.welmevex.tv.ui

internal data class DeviceMemoryProfile(
    val totalMemoryBytes: Long,
    val isLowRam: Boolean,
)
