package com.selvilix.snotex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

/**
 * Starts the app: Robolectric launches MainActivity as a device would, lets it load for a few seconds
 * and writes what it shows to target/snotex-screen.png. Not part of the test run; the README's start
 * command runs it by name, with the stand-in's URL in -Dsnotex.snowApiUrl / -Dsnotex.nwsApiUrl.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val seconds = System.getProperty("snotex.launchSeconds", "8").toLong()
            repeat((seconds * 10).toInt()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/snotex-screen.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("SnoTeX is showing ${activity.title}; screenshot: ${out.absolutePath}")
            }
        }
    }
}
