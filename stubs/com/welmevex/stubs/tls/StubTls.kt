// Stand-in support: TLS for the loopback stand-ins of the outside servers (account API, update
// server, movie site). Not part of the app. It makes a self-signed certificate for 127.0.0.1 and
// every name that the JVM's name-service file (-Djdk.net.hosts.file) points at 127.0.0.1 at run time
// with the JDK's keytool, serves it, and makes this JVM trust it.
package com.welmevex.stubs.tls

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocketFactory

object StubTls {
    private const val PASSWORD = "stub-tls"

    val keyStoreFile: File by lazy {
        val dir = File(System.getProperty("java.io.tmpdir"), "welmevex-stub-tls-${ProcessHandle.current().pid()}")
        dir.mkdirs()
        val file = File(dir, "loopback.p12")
        if (!file.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "loopback", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1," + loopbackNames().joinToString(",") { "dns:$it" },
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }
        file
    }

    /** localhost and the names the name-service file gives 127.0.0.1. */
    private fun loopbackNames(): Set<String> = setOf("localhost") +
        System.getProperty("jdk.net.hosts.file").orEmpty().let(::File).takeIf { it.isFile }?.readLines().orEmpty()
            .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
            .filter { it.size > 1 && it[0] == "127.0.0.1" }.flatMap { it.drop(1) }

    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    /** Makes this JVM's default trust (OkHttp's too) accept the stand-ins' certificate. */
    fun trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** Server sockets for a stand-in that serves https on loopback. */
    fun serverSocketFactory(): SSLServerSocketFactory {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.serverSocketFactory
    }
}
