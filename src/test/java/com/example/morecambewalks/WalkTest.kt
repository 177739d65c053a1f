/*
 * Covers choosing a walk and drawing it: the walk list comes from get_walks, a picked walk is
 * fetched with get_walk and loaded into TrackingManager, and the map builds overlays from the
 * loaded route, features and other participants. Some tests add to TrackingManager's lists
 * directly and then wait for idle, which shows the map reacts to changes in those collections. A
 * failed walk fetch must leave the earlier walk loaded and the list screen showing.
 */
package com.example.morecambewalks

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalkTest : AppTest() {
    /**
     * Distances are in miles and listed to one decimal place, so 0.84 shows as "0.8 miles".
     */
    private val walks = """[{"id":1,"name":"Promenade","distance":0.7},{"id":2,"name":"Happy Mount","distance":0.84}]"""

    /** The list arrives from the server on OkHttp's thread, after the screen opens. */
    private fun waitForWalks() = waitFor { compose.onAllNodesWithText("Promenade").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pickingAWalkLoadsItAndOpensTheMap() {
        reply("get_walks", walks)
        // Two route points with notes, and one feature whose icon name "start" maps to
        // R.drawable.start.
        reply("get_walk", """{"points":[{"latitude":54.0718,"longitude":-2.8699,"note":"Welcome <USER>"},
            {"latitude":54.0733,"longitude":-2.8733,"note":""}],"features":[{"latitude":54.0718,"longitude":-2.8699,"icon":"start"}]}""")
        launchRegistered()
        open("Choose a walk")
        waitForWalks()
        compose.onNodeWithText("0.8 miles").assertExists()
        compose.onNodeWithText("Happy Mount").performClick()
        // Waits because the walk arrives asynchronously after the tap.
        waitFor { TrackingManager.currentWalkName == "Happy Mount" }
        assertEquals(listOf("Welcome <USER>", ""), TrackingManager.loadedRoutePoints.map { it.note })
        assertEquals(FeaturePoint(GeoPoint(54.0718, -2.8699), R.drawable.start), TrackingManager.loadedFeatures.single())
        // Both distances take the listed 0.84, so nothing is walked yet on a fresh load.
        assertEquals(0.84, TrackingManager.totalDistance, 1e-6)
        assertEquals(0.84, TrackingManager.remainingDistance, 1e-6)
        // Scans requests in order for the first path containing "get_walk&", which skips the
        // get_walks call; id 2 is Happy Mount.
        assertEquals("2", generateSequence { server.takeRequest() }.first { it.path!!.contains("get_walk&") }.requestUrl?.queryParameter("walk_id"))
        compose.waitForIdle()
        assertNotNull(mapView())
    }

    @Test
    fun mapOverlaysFollowTheWalkAndTheGroupsWalkers() {
        val now = System.currentTimeMillis()
        // device-1 is this device; Bob was seen now and Cy ten minutes ago.
        reply("get_participants", """[{"device_id":"device-1","user_name":"Ann","latitude":54.07,"longitude":-2.87,"last_seen":$now},
            {"device_id":"d2","user_name":"Bob","latitude":54.071,"longitude":-2.871,"last_seen":$now},
            {"device_id":"d3","user_name":"Cy","latitude":54.072,"longitude":-2.872,"last_seen":${now - 10 * 60_000}}]""")
        launchRegistered()
        // Only two others count, so this device's own entry is left out.
        waitFor { TrackingManager.otherParticipants.size == 2 }
        TrackingManager.loadedRoutePoints.addAll(listOf(RoutePoint(GeoPoint(54.07, -2.87), "a"), RoutePoint(GeoPoint(54.08, -2.86), "b")))
        TrackingManager.loadedFeatures.add(FeaturePoint(GeoPoint(54.07, -2.87), R.drawable.bus))
        compose.waitForIdle()
        val overlays = mapView()!!.overlays
        // The first polyline carries both route points.
        assertEquals(2, overlays.filterIsInstance<Polyline>().first().actualPoints.size)
        val markers = overlays.filterIsInstance<Marker>()
        // Bob and Cy account for two of the three markers.
        assertEquals(3, markers.size)
        assertEquals(1f, markers.single { it.title == "Bob" }.alpha)
        // Cy, last seen ten minutes ago, is drawn faded at 0.4 while Bob stays fully opaque.
        assertEquals(0.4f, markers.single { it.title == "Cy" }.alpha)
    }

    @Test
    fun failedWalkFetchKeepsTheCurrentWalk() {
        reply("get_walks", walks)
        // An empty 500 reply makes the walk fetch fail.
        reply("get_walk", "", code = 500)
        launchRegistered()
        // Set after launch so the test can prove the failure leaves them untouched.
        TrackingManager.currentWalkName = "Old walk"
        TrackingManager.loadedRoutePoints.add(RoutePoint(GeoPoint(54.07, -2.87), "old"))
        open("Choose a walk")
        waitForWalks()
        compose.onNodeWithText("Promenade").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Could not load Promenade" }
        assertEquals("Old walk", TrackingManager.currentWalkName)
        assertEquals("old", TrackingManager.loadedRoutePoints.single().note)
        // The map never opens, so the user stays on the list.
        assertNull(mapView())
    }
}
