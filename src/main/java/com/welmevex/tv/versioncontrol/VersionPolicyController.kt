/*
 * Runs at most one background version-policy check at a time and publishes each step as a snapshot
 * on a StateFlow. A check fetches the policy bytes on the IO dispatcher, trying the URLs in order,
 * then verifies them and compares the policy's minimum version code with the installed code.
 * Status starts as DISABLED when there are no URLs or no verifier, and otherwise as IDLE. A check
 * then moves it through CHECKING to UPDATE_REQUIRED, COMPATIBLE or UNAVAILABLE. check and close
 * are synchronized on the controller, so a launch and a cancel cannot interleave.
 */
package com.welmevex.tv.versioncontrol

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VersionPolicyController(
    private val installedVersion: InstalledAppVersion,
    private val urls: List<String>,
    private val verifier: VersionPolicyVerifier?,
    private val fetcher: VersionPolicyFetcher = VersionPolicyFetcher()
) {
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so later checks can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var checkJob: Job? = null
    private val mutableState = MutableStateFlow(
        VersionCheckSnapshot(
            status = if (urls.isEmpty() || verifier == null) {
                VersionCheckStatus.DISABLED
            } else {
                VersionCheckStatus.IDLE
            },
            installedVersion = installedVersion
        )
    )
    val state: StateFlow<VersionCheckSnapshot> = mutableState

    @Synchronized
    fun check() {
        // DISABLED is only set at construction, so a disabled controller never checks.
        if (mutableState.value.status == VersionCheckStatus.DISABLED) return
        // A call made while a check is running is ignored rather than restarting that check.
        if (checkJob?.isActive == true) return
        val currentVerifier = verifier ?: return
        checkJob = scope.launch {
            mutableState.value = VersionCheckSnapshot(
                VersionCheckStatus.CHECKING,
                installedVersion
            )
            try {
                val response = withContext(Dispatchers.IO) {
                    fetcher.fetchWithFallback(urls)
                }
                val policy = currentVerifier.verify(response)
                mutableState.value = VersionCheckSnapshot(
                    status = if (installedVersion.code < policy.minimumVersionCode) {
                        VersionCheckStatus.UPDATE_REQUIRED
                    } else {
                        VersionCheckStatus.COMPATIBLE
                    },
                    installedVersion = installedVersion,
                    policy = policy
                )
            } catch (error: CancellationException) {
                // Rethrowing lets close() stop the coroutine instead of publishing UNAVAILABLE.
                throw error
            } catch (_: Exception) {
                mutableState.value = VersionCheckSnapshot(
                    VersionCheckStatus.UNAVAILABLE,
                    installedVersion
                )
            }
        }
    }

    @Synchronized
    fun close() {
        checkJob?.cancel()
        // The cancelled scope cannot run new work, so any later check does nothing.
        scope.cancel()
    }
}
