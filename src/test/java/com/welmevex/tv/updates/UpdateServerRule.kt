/*
 * Test rule that, in before(), makes the stub TLS trusted in this JVM, starts an UpdateServerStub
 * for the build's channel and the given package, and points two system properties at its manifest
 * URL and public key. after() stops the server and restores each property, clearing any that had
 * no value.
 */
package com.welmevex.tv.updates

import com.welmevex.stubs.tls.StubTls
import com.welmevex.stubs.updates.UpdateServerStub
import com.welmevex.tv.BuildConfig
import org.junit.rules.ExternalResource

/** Starts the update server stand-in for one test and points UpdateConfiguration at it and its key. */
class UpdateServerRule(private val packageName: () -> String) : ExternalResource() {
    lateinit var server: UpdateServerStub
    /**
     * Holds the previous value of each property, or null where it was unset.
     */
    private val saved = mutableMapOf<String, String?>()

    override fun before() {
        StubTls.trustInThisJvm()
        server = UpdateServerStub(BuildConfig.UPDATE_CHANNEL, packageName())
        point(UpdateConfiguration.MANIFEST_URL_PROPERTY, server.manifestUrl)
        point(UpdateConfiguration.PUBLIC_KEY_PROPERTY, server.publicKeyBase64Url)
    }

    override fun after() {
        server.stop()
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    private fun point(key: String, value: String) {
        saved[key] = System.getProperty(key)
        System.setProperty(key, value)
    }
}
