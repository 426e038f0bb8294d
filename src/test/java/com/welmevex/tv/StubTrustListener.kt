package com.welmevex.tv

import com.welmevex.stubs.tls.StubTls
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Makes the test JVM trust the loopback stand-ins' certificate before any test runs, so that an
 * OkHttp client built early by one test can still reach the https stand-ins in later tests.
 */
class StubTrustListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        StubTls.trustInThisJvm()
    }
}
