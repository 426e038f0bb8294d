package com.welmevex.tv.app

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.compositionContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.welmevex.stubs.account.AccountServerStandIn
import com.welmevex.stubs.site.SiteStandIn
import com.welmevex.stubs.updates.UpdateServerStub
import com.welmevex.tv.BuildConfig
import com.welmevex.tv.MainActivity
import com.welmevex.tv.account.AccountTokens
import com.welmevex.tv.account.SecureAccountStorage
import com.welmevex.tv.data.mirror.SharedPrefsMirrorCache
import com.welmevex.tv.finishOnMainLooper
import com.welmevex.tv.updates.UpdateConfiguration
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/**
 * The app as a user starts it here: the stand-ins from stubs/ on loopback (movie site, account
 * server, update server), the app pointed at them through the settings it reads (account endpoint
 * override preference, cached mirror, update system properties, and for the hosts it names the
 * name-service file tools/loopback.hosts), then MainActivity under
 * Robolectric, on a TV (remote-control keys, focus shown) or, on request, a touch phone. Steps are
 * keys (UP DOWN LEFT RIGHT OK BACK), `tap:<text>` (an exact text first), `type:<text>` (into the
 * focused field), `wait:<seconds>`, `release:<versionCode>` (the update server publishes that
 * newer release; until then its latest release is the installed one) and `restart` (the activity
 * recreated from its saved state, as after the system ended the process). The app is installed as a
 * device installs it, signed by the update server's release key ([Device]). No
 * entitlement is set here: a signed-in user stays unpaid unless a test sets the stand-in active.
 * The device's decoders are registered here (DeviceDecoders); the player page's scripts run in
 * PlayerPageShadow. Needs a Robolectric test with @GraphicsMode(NATIVE) and
 * @Config(shadows = [PlayerPageShadow::class]) around it.
 */
class AppStart(
    val touch: Boolean = false,
    private val screenshots: File? = null,
    private val deadMirror: Boolean = false,
) : AutoCloseable {
    val site = SiteStandIn(announcedMirror = "https://$ANNOUNCED_MIRROR_HOST").start(namedHosts = true)
    val account = AccountServerStandIn().start()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    val updates = UpdateServerStub(BuildConfig.UPDATE_CHANNEL, context.packageName)
    private val roots = mutableListOf<ViewRootForTest>()
    private var focusedWindow: View? = null
    private var shots = 0
    lateinit var controller: ActivityController<MainActivity>

    fun launch(): AppStart {
        if (System.getProperty("start.log") == "true") ShadowLog.stream = System.out
        val now = System.currentTimeMillis() / 1000
        updates.publishPolicy(BuildConfig.VERSION_CODE.toLong(), "", now - 60, now + 86_400)
        updates.publishBuiltRelease(BuildConfig.VERSION_CODE.toLong(), BuildConfig.VERSION_NAME)
        updates.artifactBytesPerSecond = 128L * 1024
        Device.start(context, updates.releaseKey.certificate)
        System.setProperty(UpdateConfiguration.MANIFEST_URL_PROPERTY, updates.manifestUrl)
        System.setProperty(UpdateConfiguration.PUBLIC_KEY_PROPERTY, updates.publicKeyBase64Url)
        context.getSharedPreferences("account_endpoint_v1", Context.MODE_PRIVATE).edit()
            .putString("endpoint", account.origin).commit()
        // The site under the site-access mirror's name (the name-service file points it here), so a
        // guest-denied page is asked of the account server. Dead, it leaves the app to find a mirror.
        if (deadMirror) site.downHosts = setOf(SITE_MIRROR_HOST)
        SharedPrefsMirrorCache(context).put(site.baseUrl.replace("127.0.0.1", SITE_MIRROR_HOST))
        DeviceDecoders.register()
        RuntimeEnvironment.setQualifiers(if (touch) "w411dp-h891dp-xhdpi" else "w960dp-h540dp-television-xhdpi")
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, !touch)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(touch)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        open(null)
        settle()
        return this
    }

    /** Creates MainActivity (from [saved] state when given) and gives its window the focus. */
    private fun open(saved: Bundle?) {
        ShadowChoreographer.setPaused(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java)
        controller = if (saved == null) activity.setup() else activity.setup(saved)
        // A vsync the last activity left scheduled runs the new window's first traversal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        controller.windowFocusChanged(true)
        // A vsync every 16 ms of the looper's clock from here on, not Robolectric's default of frames
        // back to back within one idle with no layout between them, where a scroll that brings a
        // shelf into view never ends.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        focusedWindow = controller.get().window.decorView
    }

    /** Before [launch]: a session the account stand-in issued is saved, as a finished sign-in leaves it. */
    fun signedIn(): AppStart = apply {
        val session = account.issueSession()
        SecureAccountStorage(context, "configured")
            .save(AccountTokens(session.accessToken, session.refreshToken, session.deviceId), account.origin)
    }

    /** Plays one step and lets the app settle; unsettled, it returns at once, as a quick user goes on. */
    fun step(step: String, settle: Boolean = true) {
        when {
            step.startsWith("wait:") -> return settle(step.removePrefix("wait:").toLong() * 1000, Long.MAX_VALUE)
            step.startsWith("release:") -> step.removePrefix("release:").toLong()
                .let { updates.publishBuiltRelease(it, "1.0.$it", "Исправления и улучшения.") }
            step == "restart" -> restart()
            step.startsWith("tap:") -> tap(step.removePrefix("tap:"))
            step.startsWith("type:") -> node { it.config.getOrNull(SemanticsProperties.Focused) == true &&
                it.config.contains(SemanticsActions.SetText) }
                ?.let { (_, field) -> field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(step.removePrefix("type:"))) }
            else -> key(KEYS[step.uppercase()] ?: error("unknown step $step: keys are ${KEYS.keys}"))
        }
        if (settle) settle() else run(1)
    }

    /** Runs the main looper (advancing its clock) until the texts on screen stop changing. */
    fun settle(maxMs: Long = 6_000, quietMs: Long = 1_200) {
        val end = System.currentTimeMillis() + maxMs
        var last = texts()
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            run(40)
            val now = texts()
            if (now != last) { last = now; since = System.currentTimeMillis() }
            else if (System.currentTimeMillis() - since >= quietMs) return
        }
    }

    /** Runs until [done] holds or [timeoutMs] of real time pass; false on timeout. */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            run(40)
        }
        return done()
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) = waitFor(timeoutMs) { texts().any { text in it } }

    // The windows here are never traversed by a display, so each frame also lays the Compose roots
    // out, as a device's next frame would.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun run(frames: Int) = repeat(frames) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(1)
        shownRoots().forEach { it.measureAndLayoutForTest() }
        giveWindowFocus()
        Device.answerInstalls(context)
    }

    /** Every text (or, without one, content description) of the shown windows, top window last; "> " marks the focused element's. */
    fun texts(): List<String> = shownRoots().flatMap { root ->
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode, focused: Boolean) {
            val here = focused || node.config.getOrNull(SemanticsProperties.Focused) == true
            val text = (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }
                ?: node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }
                ?: node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")
            if (text.isNotBlank()) out += (if (here) "> " else "") + text
            node.children.forEach { walk(it, here) }
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode, false)
        out
    }

    /** Saves the screen (activity window, then any dialog window over it) as the next PNG. */
    fun screenshot(): File? {
        val dir = screenshots ?: return null
        val decor = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        shownRoots().map { it.view.rootView }.distinct().filter { it !== decor }.forEach { window ->
            canvas.drawColor(Color.argb(140, 0, 0, 0))
            canvas.save()
            canvas.translate((decor.width - window.width) / 2f, (decor.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        dir.mkdirs()
        return File(dir, "step-%02d.png".format(shots++)).also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun shownRoots() = roots.filter { it.view.isAttachedToWindow && it.view.isShown }

    private fun topWindow(): View = shownRoots().lastOrNull()?.view?.rootView ?: controller.get().window.decorView

    // A dialog's window takes the focus while it shows and hands it back when it closes, as the
    // window manager does on a device.
    private fun giveWindowFocus() {
        val top = topWindow()
        if (top === focusedWindow) return
        focusedWindow?.takeIf { it.isAttachedToWindow }?.let { windowFocus(it, false) }
        windowFocus(top, true)
        focusedWindow = top
    }

    private fun windowFocus(window: View, focused: Boolean) {
        val viewRoot = window.parent ?: return
        viewRoot.javaClass.getMethod("windowFocusChanged", Boolean::class.javaPrimitiveType).invoke(viewRoot, focused)
    }

    // Through the window's ViewRootImpl, as the system delivers a key: a D-pad press that no view
    // takes moves the focus (into the window when nothing has it).
    private fun key(code: Int) {
        val viewRoot = topWindow().parent
        val time = SystemClock.uptimeMillis()
        val dispatch = viewRoot.javaClass.getMethod("dispatchInputEvent", android.view.InputEvent::class.java)
        dispatch.invoke(viewRoot, KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0))
        dispatch.invoke(viewRoot, KeyEvent(time, time + 50, KeyEvent.ACTION_UP, code, 0))
    }

    private fun node(match: (SemanticsNode) -> Boolean): Pair<ViewRootForTest, SemanticsNode>? =
        shownRoots().reversed().firstNotNullOfOrNull { root ->
            fun find(node: SemanticsNode): SemanticsNode? = if (match(node)) node else node.children.firstNotNullOfOrNull(::find)
            find(root.semanticsOwner.unmergedRootSemanticsNode)?.let { root to it }
        }

    private fun tap(text: String) {
        fun shows(exact: Boolean) = { node: SemanticsNode ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { if (exact) it.text == text else text in it.text }
        }
        val (root, target) = node(shows(exact = true)) ?: node(shows(exact = false)) ?: error("no \"$text\" on screen")
        val center = target.boundsInWindow.center
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time + 50L * action, action, center.x, center.y, 0)
            root.view.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /**
     * The system's part when it ends the backgrounded process: the activity's instance state is
     * saved and kept as a parcel carries it (no live object survives), the activity ends and its
     * work finishes, and MainActivity is created anew from that state. The stand-ins keep running.
     */
    private fun restart() {
        val saved = Bundle()
        controller.pause().saveInstanceState(saved).stop()
        val parcel = Parcel.obtain()
        val restored = try {
            saved.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = MainActivity::class.java.classLoader }
        } finally {
            parcel.recycle()
        }
        val effects = effects()
        controller.destroy()
        finishOnMainLooper(effects)
        roots.clear()
        open(restored)
    }

    /** The window recomposer's effects: the app's effects and coroutine scopes (the player's) run under them. */
    private fun effects(): CoroutineScope? =
        (controller.get().window.decorView.compositionContext as? Recomposer)?.let { CoroutineScope(it.effectCoroutineContext) }

    override fun close() {
        val effects = if (::controller.isInitialized) effects() else null
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        updates.stop()
        account.stop()
        site.stop()
        // Cancelled work (its calls to the stopped servers fail at once) finishes on the main looper
        // (locks released, finally blocks run) before the next app in this JVM starts.
        finishOnMainLooper(effects)
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(10) }
        ViewRootForTest.onViewCreatedCallback = null
        Device.end()
        System.clearProperty(UpdateConfiguration.MANIFEST_URL_PROPERTY)
        System.clearProperty(UpdateConfiguration.PUBLIC_KEY_PROPERTY)
    }

    companion object {
        /** The site-access mirror the app accepts (data/mirror/SiteAccessMirror.kt). */
        const val SITE_MIRROR_HOST = "04.4k-film.lol"
        /** The mirror the stand-in's Telegram channel page names. */
        const val ANNOUNCED_MIRROR_HOST = "05.4k-film.lol"

        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "CENTER" to KeyEvent.KEYCODE_DPAD_CENTER,
            "ENTER" to KeyEvent.KEYCODE_ENTER, "BACK" to KeyEvent.KEYCODE_BACK,
        )
    }
}
