/*
 * Runs the real MainActivity once under Robolectric with native graphics and waits for the first
 * screen to settle. It then prints the screen's semantics tree and draws the window into a PNG.
 * Optional system properties choose the server URL and the device id the app sees.
 */
package com.example.morecambewalks

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here, against the tracker server that -Dtracker.url
 * names (README: the stand-in in stubs/), prints the screen that shows and saves a screenshot to
 * target/screenshot.png. Surefire runs it only when named: -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        // Without tracker.url, the app keeps its built-in server URL.
        System.getProperty("tracker.url")?.let { TrackingManager.serverUrl = it }
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The app reads this as the device id it sends in its registration check; it defaults to
        // launcher-device.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("device.id", "launcher-device"))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Matches nodes with progress-bar semantics, which the registration spinner has.
        val checking = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        // Idling the main looper on each poll lets OkHttp replies posted there run; the wait gives
        // up after 10 seconds.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(checking).fetchSemanticsNodes().isEmpty()
        }
        println(compose.onRoot(useUnmergedTree = false).printToString())
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the window's laid-out size, and the decor view draws itself into
            // it. PNG ignores the quality value.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/screenshot.png")
    }
}
