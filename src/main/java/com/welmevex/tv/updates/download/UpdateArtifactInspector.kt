/*
 * Checks a downloaded APK file against an update manifest and the installed app's identity before
 * the file is handed on. inspect runs its checks in a fixed order: file presence and size, SHA-256
 * of the bytes, package names, installed identity, parsed archive metadata, native ABIs, then the
 * signing certificate. It returns a Rejected result naming the first check that fails. Every
 * rejection deletes the file, so a caller only gets a usable file inside an ArtifactVerified
 * result, which also carries the computed hash, the signer digest and the manifest digest given at
 * construction.
 */
package com.welmevex.tv.updates.download

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.welmevex.tv.updates.security.UpdateClientIdentity
import com.welmevex.tv.updates.security.UpdateManifest
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile

class UpdateArtifactInspector(
    private val packageManager: PackageManager,
    private val clientIdentity: UpdateClientIdentity,
    private val manifestDigest: String,
) {
    fun inspect(
        file: File,
        manifest: UpdateManifest,
        installed: InstalledPackageIdentity,
    ): ArtifactInspectionResult {
        if (!file.isFile || !file.canRead()) return reject(file, ArtifactRejection.MISSING_OR_UNREADABLE)
        // A declared size of zero or less rejects the file even if its length matches, and
        // checking size first avoids hashing a file that cannot match.
        if (manifest.sizeBytes <= 0L || file.length() != manifest.sizeBytes) return reject(file, ArtifactRejection.SIZE_MISMATCH)

        // An I/O failure while hashing is reported as unreadable instead of being thrown to the
        // caller.
        val sha256 = try {
            file.sha256()
        } catch (_: Exception) {
            return reject(file, ArtifactRejection.MISSING_OR_UNREADABLE)
        }
        // The comparison is an exact string match, and the computed hash is lowercase hex, so the
        // manifest hash must also be lowercase hex.
        if (sha256 != manifest.sha256) return reject(file, ArtifactRejection.HASH_MISMATCH)

        if (manifest.packageName != clientIdentity.packageName ||
            manifest.packageName != manifest.channel.applicationId ||
            installed.packageName != clientIdentity.packageName
        ) return reject(file, ArtifactRejection.PACKAGE_MISMATCH)

        // The installed app must have exactly one signer certificate digest, and it must be in the
        // allowed set.
        if (
            installed.versionCode != clientIdentity.installedVersionCode ||
            installed.signerCertificateSha256.size != 1 ||
            installed.signerCertificateSha256.single() !in clientIdentity.allowedSignerCertificateSha256
        ) return reject(file, ArtifactRejection.INSTALLED_IDENTITY_MISMATCH)

        // The archive is parsed only after its bytes match the manifest hash.
        val archive = parseArchive(file) ?: return reject(file, ArtifactRejection.INVALID_APK)
        if (archive.packageName != manifest.packageName) {
            return reject(file, ArtifactRejection.PACKAGE_MISMATCH)
        }
        val versionCode = archive.longVersionCode
        val appInfo = archive.applicationInfo ?: return reject(file, ArtifactRejection.INVALID_APK)
        val minSdkVersion = appInfo.minSdkVersion
        // The version must equal the manifest and be strictly newer; for example, installed 41 and
        // archive 41 is rejected.
        if (
            versionCode != manifest.versionCode ||
            archive.versionName != manifest.versionName ||
            versionCode <= installed.versionCode
        ) {
            return reject(file, ArtifactRejection.VERSION_MISMATCH)
        }
        // minSdk must equal the manifest value and must not exceed the device's sdkInt.
        if (minSdkVersion != manifest.minSdk || minSdkVersion > clientIdentity.sdkInt) {
            return reject(file, ArtifactRejection.SDK_MISMATCH)
        }

        val abis = try {
            nativeAbis(file)
        } catch (_: Exception) {
            return reject(file, ArtifactRejection.INVALID_APK)
        }
        // An artifact without native libraries must be declared "universal"; otherwise the
        // declared ABIs must match the packaged ones exactly and cover at least one device ABI.
        val declaredAbis = manifest.supportedAbis.toSet()
        if (abis.isNotEmpty()) {
            // For example, packaged {arm64-v8a} with declared {arm64-v8a, armeabi-v7a} is rejected
            // because the sets differ.
            if (
                "universal" in declaredAbis ||
                abis != declaredAbis ||
                abis.none { it in clientIdentity.supportedAbis }
            ) return reject(file, ArtifactRejection.ABI_MISMATCH)
        } else if (declaredAbis != setOf("universal")) {
            return reject(file, ArtifactRejection.ABI_MISMATCH)
        }

        val signingInfo = archive.signingInfo ?: return reject(
            file,
            ArtifactRejection.SIGNATURE_MISSING_OR_INVALID,
        )
        if (signingInfo.hasMultipleSigners()) {
            return reject(file, ArtifactRejection.SIGNATURE_MISSING_OR_INVALID)
        }
        // A null signer array counts as empty and is rejected by the size check.
        val signers = signingInfo.apkContentsSigners ?: emptyArray()
        if (signers.size != 1) {
            return reject(file, ArtifactRejection.SIGNATURE_MISSING_OR_INVALID)
        }
        val signerDigest = signers.single().toByteArray().sha256()
        // The signer must match the manifest, be allowed, and equal the installed app's single
        // signer, so an update cannot change the signing key.
        if (
            signerDigest != manifest.signerCertificateSha256 ||
            signerDigest !in clientIdentity.allowedSignerCertificateSha256 ||
            installed.signerCertificateSha256 != setOf(signerDigest)
        ) return reject(file, ArtifactRejection.SIGNER_MISMATCH)

        return ArtifactInspectionResult.ArtifactVerified(
            VerifiedApk(
                file,
                manifest.channel,
                archive.packageName!!,
                archive.versionName ?: "",
                versionCode,
                minSdkVersion,
                abis,
                signerDigest,
                file.length(),
                sha256,
                manifestDigest,
            )
        )
    }

    /**
     * The rejection is returned whether or not the delete succeeds.
     */
    private fun reject(file: File, rejection: ArtifactRejection): ArtifactInspectionResult.Rejected {
        file.delete()
        return ArtifactInspectionResult.Rejected(rejection)
    }

    @Suppress("DEPRECATION")
    private fun parseArchive(file: File): PackageInfo? = try {
        // The flag asks the platform to fill in signingInfo, and a parse failure becomes null.
        packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
    } catch (_: Exception) {
        null
    }

    /**
     * Collects ABI directory names from entries shaped lib/<abi>/<name>.so. For example,
     * "lib/arm64-v8a/libfoo.so" yields "arm64-v8a", while "lib/x86/sub/libbar.so" is ignored
     * because the pattern allows no further slashes.
     */
    private fun nativeAbis(file: File): Set<String> {
        ZipFile(file).use { zip ->
            return zip.entries().asSequence()
                .filterNot { it.isDirectory }
                .mapNotNull { entry -> NATIVE_LIBRARY.matchEntire(entry.name)?.groupValues?.get(1) }
                .toSet()
        }
    }

    /**
     * Streams the file in buffer-sized chunks, so the whole APK is never held in memory.
     */
    private fun File.sha256(): String {
        inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            return digest.digest().toHex()
        }
    }

    private fun ByteArray.sha256(): String =
        MessageDigest.getInstance("SHA-256").digest(this).toHex()

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private companion object {
        val NATIVE_LIBRARY = Regex("lib/([^/]+)/[^/]+\\.so")
    }
}
