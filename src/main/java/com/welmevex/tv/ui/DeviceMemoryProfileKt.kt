/*
 * Reads memory info from ActivityManager and classifies the device as low-RAM or not.
 */
package com.welmevex.tv.ui

import android.app.ActivityManager
import android.content.Context

/**
 * Low RAM if the system says so or the total is in 1..1,258,291,199 bytes (1,200 MiB);
 * 1,073,741,824 counts as low, but 0 does not.
 */
internal fun classifyDeviceMemory(
    systemLowRam: Boolean,
    totalMemoryBytes: Long,
): DeviceMemoryProfile = DeviceMemoryProfile(
    totalMemoryBytes = totalMemoryBytes,
    isLowRam = systemLowRam
        || totalMemoryBytes in 1 until (1_200L * 1_024L * 1_024L),
)

internal fun readDeviceMemoryProfile(context: Context): DeviceMemoryProfile {
    // Without an ActivityManager, falls back to a total of 0 and no system flag, which gives
    // isLowRam false.
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return classifyDeviceMemory(
            systemLowRam = false,
            totalMemoryBytes = 0,
        )
    val memoryInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memoryInfo)
    return classifyDeviceMemory(
        systemLowRam = activityManager.isLowRamDevice,
        totalMemoryBytes = memoryInfo.totalMem,
    )
}
