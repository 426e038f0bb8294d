package com.welmevex.tv.app

import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.jar.StrictJarFile
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

/**
 * The device's part, as the app's update jobs meet it, for AppStart: the app installed under its
 * application id (the build's manifest) with one signer and leave to install packages, its process
 * started (content providers), the network up, and Android's answer to a committed install. The
 * shadows below (named in src/test/resources/robolectric.properties) stand for what Robolectric
 * lacks there; the framework's own code does the work around them.
 */
object Device {
    /** As the app's process starts on a device whose installed copy is signed by [signerCertificate]. */
    fun start(context: Context, signerCertificate: ByteArray) {
        val packages = shadowOf(context.packageManager)
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signerCertificate))) }
        packages.setCanRequestPackageInstalls(true)
        // Up and validated, as WorkManager's network constraint asks.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // The content providers the manifest declares (androidx.startup's initializes WorkManager).
        end()
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .forEach { Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority) }
    }

    /**
     * Android's answer to each install session committed since the last call, sent to the status
     * receiver the app gave: the update waits for the user's confirmation in the installer window.
     */
    fun answerInstalls(context: Context) {
        while (true) {
            val (session, receiver) = DeviceInstallSession.committed.poll() ?: return
            val result = Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, session))
            receiver.sendIntent(context, 0, result, null, null)
        }
    }

    /** The process ends: no WorkManager (nor androidx.startup's record of one) stays for the next app in this JVM. */
    fun end() {
        DeviceInstallSession.committed.clear()
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        WorkManagerImpl.setDelegate(null)
    }
}

/**
 * The zip natives under android.util.jar.StrictJarFile (libandroidfw on a device), read with
 * java.util.zip: with them the framework's own V1 (JAR) signature check reads an archive's signer
 * when PackageManager.getPackageArchiveInfo parses a downloaded APK.
 */
@Implements(value = StrictJarFile::class, isInAndroidSdk = false)
class DeviceStrictJarFile {
    @RealObject
    private lateinit var jar: StrictJarFile

    // The entry's bytes as stored: Android's ZipEntry knows its data offset, the JDK's doesn't.
    @Implementation
    protected fun getZipInputStream(entry: ZipEntry): InputStream =
        zips.getValue(ReflectionHelpers.getField(jar, "nativeHandle")).getInputStream(entry)

    companion object {
        private val handles = AtomicLong()
        private val zips = ConcurrentHashMap<Long, ZipFile>()
        private val iterations = ConcurrentHashMap<Long, Iterator<ZipEntry>>()

        @JvmStatic
        @Implementation
        fun nativeOpenJarFile(name: String, fd: Int): Long =
            handles.incrementAndGet().also { zips[it] = ZipFile(name) }

        @JvmStatic
        @Implementation
        fun nativeStartIteration(handle: Long, prefix: String?): Long = handles.incrementAndGet().also {
            iterations[it] = zips.getValue(handle).entries().asSequence()
                .filter { entry -> entry.name.startsWith(prefix.orEmpty()) }.toList().iterator()
        }

        @JvmStatic
        @Implementation
        fun nativeNextEntry(iteration: Long): ZipEntry? =
            iterations[iteration]?.takeIf { it.hasNext() }?.next() ?: run { iterations.remove(iteration); null }

        @JvmStatic
        @Implementation
        fun nativeFindEntry(handle: Long, name: String): ZipEntry? = zips[handle]?.getEntry(name)

        @JvmStatic
        @Implementation
        fun nativeClose(handle: Long) {
            zips.remove(handle)?.close()
        }
    }
}

/**
 * SigningInfo as the framework fills it: Robolectric's shadow answers only the signers a test
 * sets on it, so the signers that the framework's parser read from an archive are handed on.
 */
@Implements(SigningInfo::class)
class DeviceSigningInfo : ShadowSigningInfo() {
    @RealObject
    private lateinit var info: SigningInfo

    private fun parsed(): Array<Signature>? = info.signingDetails?.signatures

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: parsed()

    @Implementation
    override fun hasMultipleSigners(): Boolean = super.hasMultipleSigners() || (parsed()?.size ?: 0) > 1
}

/**
 * A PackageInstaller session as the system runs one: a commit is taken and answered later
 * ([Device.answerInstalls]) with the status the system sends. Robolectric's session reports a bare success,
 * with no status, the moment it is committed.
 */
@Implements(PackageInstaller.Session::class)
class DeviceInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed += ReflectionHelpers.getField<Int>(this, "sessionId") to statusReceiver
    }

    companion object {
        /** Sessions committed and not yet answered: id and the app's status receiver. */
        val committed = ConcurrentLinkedQueue<Pair<Int, IntentSender>>()
    }
}
