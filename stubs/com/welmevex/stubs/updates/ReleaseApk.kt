// Stand-in support for the update server (not part of the app): release APKs built at run time, as
// a release build packs and signs them. Debian's aapt packs a manifest (package, versionCode,
// versionName, minSdk) and a payload asset; the JDK's jarsigner signs the archive (APK signature
// scheme v1, JAR signing) with a release key made by keytool. The manifest names no targetSdk, so
// it stays below 30, where Android accepts a v1-signed APK.
package com.welmevex.stubs.updates

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import kotlin.random.Random

/** A release signing key: a self-signed certificate and its key in a PKCS12 file. */
class ReleaseKey(private val name: String) {
    val keyStoreFile: File = File(workDir(), "$name.p12").also { file ->
        if (!file.exists()) exec(
            jdkTool("keytool"), "-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname", "secp256r1",
            "-validity", "3650", "-dname", "CN=$name", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        )
    }

    /** The certificate's DER bytes, as Android reports a signer (android.content.pm.Signature). */
    val certificate: ByteArray = KeyStore.getInstance("PKCS12")
        .apply { keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        .getCertificate(name).encoded

    val certificateSha256: String =
        MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { "%02x".format(it) }

    /** Signs [apk] in place with jarsigner. */
    fun sign(apk: File) = exec(
        jdkTool("jarsigner"), "-keystore", keyStoreFile.path, "-storetype", "PKCS12",
        "-storepass", PASSWORD, apk.path, name,
    )

    private companion object {
        const val PASSWORD = "release-stand-in"
    }
}

object ReleaseApk {
    private val frameworkRes: String
        get() = System.getenv("ANDROID_FRAMEWORK_RES") ?: "/usr/share/android-framework-res/framework-res.apk"

    /** Packs and signs release [versionCode] of [packageName]; [payloadBytes] of asset give it a size. */
    fun build(
        packageName: String,
        versionCode: Long,
        versionName: String,
        minSdk: Int,
        key: ReleaseKey,
        payloadBytes: Int,
    ): ByteArray {
        val dir = Files.createTempDirectory(workDir().toPath(), "release-$versionCode-").toFile()
        try {
            File(dir, "AndroidManifest.xml").writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                |    android:versionCode="$versionCode" android:versionName="$versionName">
                |    <uses-sdk android:minSdkVersion="$minSdk" />
                |    <application android:hasCode="false" />
                |</manifest>
                |""".trimMargin(),
            )
            File(dir, "assets").mkdirs()
            File(dir, "assets/payload.bin").writeBytes(Random(versionCode).nextBytes(payloadBytes))
            val apk = File(dir, "release.apk")
            exec(
                "aapt", "package", "-f", "-M", File(dir, "AndroidManifest.xml").path, "-A", File(dir, "assets").path,
                "-I", frameworkRes, "-F", apk.path,
            )
            key.sign(apk)
            return apk.readBytes()
        } finally {
            dir.deleteRecursively()
        }
    }
}

private fun workDir(): File =
    File(System.getProperty("java.io.tmpdir"), "welmevex-release-stand-in-${ProcessHandle.current().pid()}").apply { mkdirs() }

private fun jdkTool(name: String) = File(System.getProperty("java.home"), "bin/$name").path

private fun exec(vararg command: String) {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "${command.first()} failed: $output" }
}
