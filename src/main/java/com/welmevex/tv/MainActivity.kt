/*
 * Creates the app's dependency container, decides whether the device is a TV, and hosts the
 * Compose UI. That TV decision controls edge-to-edge drawing. Together with the live
 * configuration, available width and input mode, it also feeds an adaptive layout that AppRoot and
 * its descendants read through a composition local. The container is closed when the activity is
 * destroyed.
 */
package com.welmevex.tv

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.core.view.WindowCompat
import androidx.tv.material3.Surface
import com.welmevex.tv.ui.AppRoot
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.adaptive.resolveAdaptiveLayout
import com.welmevex.tv.ui.theme.Kin4ikTheme
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * Assigned first thing in onCreate, so onDestroy closes it only once it has been assigned.
     */
    lateinit var appContainer: AppContainer
    /**
     * First 8 characters of a random UUID, so each activity instance gets its own short id.
     */
    private val diagnosticInstanceId = UUID.randomUUID().toString().take(8)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContainer = AppContainer(this)
        val hasTouchscreen =
            packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)
        // A device counts as a TV if its UI mode says so or it is a leanback device without a touchscreen
        val isTelevision =
            resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION ||
                (packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) &&
                    !hasTouchscreen)
        // Off TV, content draws edge to edge behind the system bars.
        if (!isTelevision) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        setContent {
            Kin4ikTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val configuration = LocalConfiguration.current
                    val isTouch = LocalInputModeManager.current.inputMode == InputMode.Touch
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // The TV check is repeated against the current configuration, so a later
                        // switch to TV UI mode counts. It is ORed with the startup result, so a
                        // leanback device without a touchscreen stays a TV even if its UI mode is
                        // normal.
                        val adaptiveLayout = resolveAdaptiveLayout(
                            maxWidth = maxWidth,
                            isTelevision = (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                                Configuration.UI_MODE_TYPE_TELEVISION || isTelevision,
                            hasTouchscreen = hasTouchscreen,
                            isTouch = isTouch,
                        )
                        // Recomputed whenever maxWidth, input mode or configuration changes.
                        CompositionLocalProvider(LocalAdaptiveLayout provides adaptiveLayout) {
                            AppRoot(appContainer = appContainer)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The finally block still closes the container if super.onDestroy throws.
        try {
            super.onDestroy()
        } finally {
            if (::appContainer.isInitialized) {
                appContainer.close()
            }
        }
    }
}
