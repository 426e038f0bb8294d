package com.welmevex.tv.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (tools/start.sh; not one of the tests: surefire runs it only when named with
 * -Dtest=StartApp). Plays the steps in -Dstart.steps one at a time; after each it prints the texts
 * on the screen and saves a screenshot under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayerPageShadow::class])
class StartApp {
    @Test
    fun start() {
        val steps = System.getProperty("start.steps").orEmpty().split(' ', ',').filter { it.isNotBlank() }
        val touch = System.getProperty("start.touch") == "true"
        AppStart(touch, File(System.getProperty("start.out") ?: "target/start")).use { app ->
            app.launch()
            show(app, "start (${if (touch) "touch" else "TV"})")
            steps.forEachIndexed { index, step ->
                app.step(step)
                show(app, "${index + 1}: $step")
            }
        }
    }

    private fun show(app: AppStart, title: String) {
        val shot = app.screenshot()
        println("=== $title -> $shot")
        app.texts().forEach { println("  $it") }
    }
}
