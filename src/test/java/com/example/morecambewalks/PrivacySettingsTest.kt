/*
 * Exercises the privacy settings screen under Robolectric: each test grants fine location,
 * launches as a registered device and opens the settings screen, then drives its controls and
 * checks TrackingManager state and the service intents the app started. Started services are read
 * from the shadow application's queue one at a time, so every check consumes one intent.
 */
package com.example.morecambewalks

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacySettingsTest : AppTest() {
    private fun openSettings() {
        // Granted before launch so the screen opens with fine location already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launchRegistered()
        open("Privacy settings")
    }

    /**
     * Removes the next started-service intent from the queue and returns its action; a null result
     * here means the intent carried no action, as the plain start intents in these tests do.
     */
    private fun nextServiceAction(): String? = shadowOf(app).nextStartedService.action

    @Test
    fun trackingSwitchStopsAndStartsTheService() {
        openSettings()
        // The launch itself started the service with an action-less intent, which this consumes.
        assertNull(nextServiceAction())
        compose.onNodeWithText("Tracking").performClick()
        compose.waitForIdle()
        assertEquals("STOP_SERVICE", nextServiceAction())
        compose.onNodeWithText("Tracking").performClick()
        compose.waitForIdle()
        // Switching tracking back on starts the service again without an action, not with a stop.
        assertNull(nextServiceAction())
        assertTrue(TrackingManager.isTrackingEnabled)
    }

    @Test
    fun savingTheGroupCodeSendsAPing() {
        openSettings()
        // Drops the launch's start intent so the next one read is the ping.
        shadowOf(app).clearStartedServices()
        compose.onNode(hasSetTextAction()).performTextReplacement("bay-walkers")
        compose.onNodeWithText("Save group code").performClick()
        assertEquals("bay-walkers", TrackingManager.groupCode)
        assertEquals("SEND_PING", nextServiceAction())
    }

    @Test
    fun clearingRemovesTheSavedTrack() {
        openSettings()
        val track = File(app.filesDir, "current_track.txt").apply { writeText("54.07:-2.87:10.0:5.0\n") }
        // Loads the line just written so recordedPoints is non-empty before the clear.
        TrackingManager.loadPersistedPoints(app)
        compose.onNodeWithText("Clear recorded track").performClick()
        assertFalse(track.exists())
        assertTrue(TrackingManager.recordedPoints.isEmpty())
    }

    @Test
    fun testModeSwitchShowsOnTheAdminDeviceOnly() {
        openSettings()
        compose.onNodeWithText("Test mode").assertDoesNotExist()
        // The switch appears only when deviceId equals the admin id; leaving and reopening the
        // screen makes it read the new value.
        TrackingManager.deviceId = BuildConfig.ADMIN_DEVICE_ID
        open("Map")
        open("Privacy settings")
        compose.onNodeWithText("Test mode").performClick()
        assertTrue(TrackingManager.testModeEnabled)
    }
}
