/*
 * Gives each app test a MockWebServer for TrackerApi to talk to, with replies registered per call
 * name, a fixed device id and a reset TrackingManager. Tests launch MainActivity, optionally
 * already registered, and then drive it. They navigate with the drawer and wait by pumping the
 * main looper, since server replies reach the UI only through it.
 */
package com.example.morecambewalks

import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs MainActivity against a mock tracker server that answers each call by its name.
 * TrackingManager outlives a test, so each test starts from its defaults. Native graphics, as on a
 * phone, measure the walkers' names on the map.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val server = MockWebServer()
    private val replies = mutableMapOf<String, MockResponse>()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startServer() {
        // Picks the reply by the call query parameter. A call with no registered reply gets a 404,
        // which TrackerApi.fetch turns into a null body.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                replies[request.requestUrl?.queryParameter("call")] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        // TrackerApi only adds query parameters to this path.
        TrackingManager.serverUrl = server.url("/api/user/ping").toString()
        // Must be set before launch, since the app reads ANDROID_ID when it first composes.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // TrackingManager is a shared object, so values that a test or the app changed would
        // otherwise carry into the next test.
        TrackingManager.apply {
            isTrackingEnabled = false
            testModeEnabled = false
            groupCode = "public"
            lastRecordedLocation = null
            lastPhysicalLocation = null
            lastSpokenNote = null
            recordedPoints.clear()
            otherParticipants.clear()
            recentBearings.clear()
            resetCurrentWalk()
        }
    }

    @After
    fun stopServer() {
        // Tests that never launched leave scenario uninitialised.
        if (::scenario.isInitialized) scenario.close()
        server.shutdown()
    }

    /**
     * A later reply for the same call replaces the earlier one.
     */
    fun reply(call: String, body: String, code: Int = 200) {
        replies[call] = MockResponse().setResponseCode(code).setBody(body)
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun launchRegistered() {
        // The app sends check_registration at start. After this answer, launchRegistered waits
        // until tracking is on, or fails after five seconds.
        reply("check_registration", """{"registered":true,"name":"Ann"}""")
        launch()
        waitFor { TrackingManager.isTrackingEnabled }
    }

    /** Opens a screen from the drawer. */
    fun open(label: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(label).performClick()
        // Lets the screen finish switching before the test looks at it.
        compose.waitForIdle()
    }

    /** Waits for a result that OkHttp's thread hands to the main looper. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(5000) {
        // Each poll idles the main looper so that posted replies run; the wait fails after 5
        // seconds.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun mapView(): MapView? {
        var found: MapView? = null
        // onActivity runs the view lookup on the main thread.
        scenario.onActivity { found = findMap(it.window.decorView) }
        return found
    }

    /**
     * Searches the view tree depth-first and returns the first MapView found, or null.
     */
    private fun findMap(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findMap(group.getChildAt(it)) } }
}
