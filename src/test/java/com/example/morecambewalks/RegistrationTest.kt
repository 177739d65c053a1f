/*
 * Checks start-up routing by registration state: the app asks the mock server for
 * check_registration and either welcomes a known user and shows the map, or shows the registration
 * form. Replies are stubbed by action name with reply before launch, because the request goes out
 * as the activity starts. Later steps poll with waitFor because server replies arrive off the main
 * thread.
 */
package com.example.morecambewalks

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegistrationTest : AppTest() {
    @Test
    fun registeredDeviceOpensTheMapAndShowsTheName() {
        launchRegistered()
        // The first recorded request is the registration check, carrying this device's id.
        assertEquals("device-1", server.takeRequest().requestUrl?.queryParameter("device_id"))
        assertEquals("Welcome back, Ann!", ShadowToast.getTextOfLatestToast())
        assertEquals("Ann", TrackingManager.userName)
        compose.waitForIdle()
        assertNotNull(mapView())
    }

    @Test
    fun unregisteredDeviceOpensRegistration() {
        reply("check_registration", """{"registered":false}""")
        launch()
        // The form has no text field until the check reply arrives, so this waits for one.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Register").assertIsEnabled()
        // Tracking stays off while the device is unregistered.
        assertFalse(TrackingManager.isTrackingEnabled)
        assertNull(mapView())
    }

    @Test
    fun registeringOpensTheMapAndSavesTheName() {
        reply("check_registration", """{"registered":false}""")
        // The server answers with a name differing from the typed one, so the test can tell which
        // one is stored.
        reply("register", """{"registered_name":"Ann 2"}""")
        launch()
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("Ann")
        compose.onNodeWithText("Register").performClick()
        waitFor { TrackingManager.isTrackingEnabled }
        // Discards the registration check so the next request taken is the register call.
        server.takeRequest()
        assertEquals("Ann", server.takeRequest().requestUrl?.queryParameter("user_name"))
        // The saved name is the server's "Ann 2", not the typed "Ann".
        val saved = app.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).getString("user_name", null)
        assertEquals("Ann 2", saved)
        compose.waitForIdle()
        assertNotNull(mapView())
    }

    @Test
    fun serverErrorKeepsRegistrationAndShowsIt() {
        reply("check_registration", """{"registered":false}""")
        // A 400 reply whose error field should surface in a toast prefixed with "Failed: ".
        reply("register", """{"error":"Please enter a name"}""", code = 400)
        launch()
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Clicks with the field left empty; the button must stay enabled afterwards so the user
        // can try again.
        compose.onNodeWithText("Register").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed: Please enter a name" }
        compose.onNodeWithText("Register").assertIsEnabled()
        assertNull(mapView())
    }
}
