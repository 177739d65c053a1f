/*
 * Shows the loaded walk on an osmdroid map, with a status panel laid over the top of it. The
 * MapView is built once, then zoomed and centred. On every later update, showOverlays throws away
 * all overlays and rebuilds them from TrackingManager, in drawing order: the test-mode tap
 * catcher, the route line, waypoint circles, feature icons, the recorded track, other walkers and
 * the walker's own marker. Taps on the map reach LocationService only through sendServiceCommand,
 * as MOCK_MOVE or SPEAK_NOTE. The feature-icon cache is the one piece of state kept across
 * rebuilds.
 */
package com.example.morecambewalks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlin.math.hypot
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

@Composable
fun MapScreen() {
    val context = LocalContext.current
    // Feature icons are decoded and scaled once per map, not on every update.
    val featureIcons = remember { mutableMapOf<Int, Bitmap>() }
    Box(Modifier.fillMaxSize()) {
        // The factory runs once to create the MapView; only the update lambda runs again
        // afterwards.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                MapView(it).apply {
                    setMultiTouchControls(true)
                    controller.setZoom(BuildConfig.DEFAULT_ZOOM_LEVEL)
                    // The centre is the walker's last recorded position if there is one, otherwise
                    // the route's first waypoint. With neither, no centre is set and the map keeps
                    // its default.
                    val centre = TrackingManager.lastRecordedLocation?.let { location -> GeoPoint(location) }
                        ?: TrackingManager.loadedRoutePoints.firstOrNull()?.geoPoint
                    centre?.let { point -> controller.setCenter(point) }
                }
            },
            // Reads TrackingManager's state, so it runs again whenever that state changes.
            update = { showOverlays(it, context, featureIcons) }
        )
        // Drawn after the map inside the Box, so the panel sits on top of it; the 0.85 alpha lets
        // the map show through.
        Column(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)).padding(8.dp)
        ) {
            TrackingManager.currentWalkName?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            TrackingManager.distanceToNext.value?.let { Text(it) }
            if (TrackingManager.currentWalkName != null) {
                // Shown only while a walk is loaded. Locale.UK keeps the decimal point, so 3.456
                // prints as "3.46 miles to go".
                Text(String.format(Locale.UK, "%.2f miles to go", TrackingManager.remainingDistance))
            }
            TrackingManager.activeWaypointNote.value?.let { Text(it) }
            if (TrackingManager.isPhotoPromptActive) {
                Text("Please take a photo here", color = MaterialTheme.colorScheme.error)
            }
            if (TrackingManager.lastSpokenNote != null) {
                // Appears once a note has been spoken and asks the service to say it again.
                Button(onClick = { sendServiceCommand(context, "REPLAY_VOICE") }) { Text("Replay") }
            }
        }
    }
}

/**
 * Rebuilds every overlay from scratch. osmdroid draws them in list order, so the later ones sit on
 * top. Sizes given in dp are turned into pixels with the screen density.
 */
private fun showOverlays(map: MapView, context: Context, featureIcons: MutableMap<Int, Bitmap>) {
    val density = context.resources.displayMetrics.density
    // Without this clear, each update would stack another copy of every overlay.
    map.overlays.clear()
    if (TrackingManager.testModeEnabled) {
        map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                // In test mode a confirmed tap moves the walker there: the tapped coordinates and
                // the current test bearing go to the service as MOCK_MOVE.
                sendServiceCommand(context, "MOCK_MOVE") {
                    putExtra("lat", p.latitude)
                    putExtra("lon", p.longitude)
                    putExtra("bearing", TrackingManager.testBearing)
                }
                // Returning true marks the tap as handled.
                return true
            }

            // Long presses are not handled here.
            override fun longPressHelper(p: GeoPoint) = false
        }))
    }
    map.overlays.add(Polyline().apply {
        setPoints(TrackingManager.loadedRoutePoints.map { it.geoPoint })
        outlinePaint.color = Color.parseColor(BuildConfig.ROUTE_LINE_COLOR)
        // The width is in dp scaled by density, so 4 dp on a density-2.75 screen gives an 11 px
        // line.
        outlinePaint.strokeWidth = BuildConfig.ROUTE_LINE_WIDTH_DP * density
    })
    // Gets a snapshot of the route, so later changes to loadedRoutePoints show only after the next
    // rebuild. The radius is converted to pixels in the same way as the line width.
    map.overlays.add(WaypointOverlay(TrackingManager.loadedRoutePoints.toList(), BuildConfig.ROUTE_WAYPOINT_RADIUS_DP * density) { note ->
        sendServiceCommand(context, "SPEAK_NOTE") { putExtra("note", note) }
    })
    val iconSize = (BuildConfig.FEATURE_ICON_SIZE_DP * density).toInt()
    TrackingManager.loadedFeatures.forEach { feature ->
        val bitmap = featureIcons.getOrPut(feature.iconRes) {
            // Scaled to a square of iconSize pixels whatever the drawable's shape, so 32 dp at
            // density 3 gives 96 by 96. Filtering smooths the scaling.
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, feature.iconRes), iconSize, iconSize, true)
        }
        map.overlays.add(Marker(map).apply {
            position = feature.geoPoint
            icon = BitmapDrawable(context.resources, bitmap)
            // Centres the icon on the feature's point instead of using the marker's default
            // bottom-centre anchor.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        })
    }
    if (TrackingManager.showRecordedTrack) {
        map.overlays.add(Polyline().apply {
            setPoints(TrackingManager.recordedPoints.map { GeoPoint(it.latitude, it.longitude) })
            outlinePaint.color = Color.BLUE
        })
    }
    if (TrackingManager.showOtherParticipants) {
        // The cut-off time in epoch milliseconds. With a 5-minute threshold it is now minus
        // 300,000, so a walker last seen 6 minutes ago is drawn at 40% opacity.
        val fadeBefore = System.currentTimeMillis() - BuildConfig.PARTICIPANT_FADE_THRESHOLD_MINUTES * 60_000L
        TrackingManager.otherParticipants.forEach { walker ->
            map.overlays.add(Marker(map).apply {
                position = walker.geoPoint
                title = walker.name
                // The walker's name itself is drawn as the marker's icon.
                setTextIcon(walker.name)
                if (walker.lastSeen < fadeBefore) alpha = 0.4f
            })
        }
    }
    // Added last, so the walker's own marker is drawn above everything else.
    TrackingManager.lastRecordedLocation?.let {
        map.overlays.add(Marker(map).apply {
            position = GeoPoint(it)
            title = TrackingManager.userName
        })
    }
    // Asks the map to redraw with the new overlays.
    map.invalidate()
}

/**
 * A circle at each waypoint of the route; a tap on one that has a note hands the note on.
 */
private class WaypointOverlay(
    private val points: List<RoutePoint>,
    private val radius: Float,
    private val onNoteTapped: (String) -> Unit
) : Overlay() {
    /**
     * Created once per overlay and reused for every circle.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(BuildConfig.ROUTE_WAYPOINT_COLOR) }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // osmdroid calls draw for both a shadow pass and a normal pass; skipping the shadow pass
        // draws each circle once per frame.
        if (shadow) return
        points.forEach {
            // Each waypoint is projected to screen pixels on every draw, so the circles follow
            // pans and zooms.
            val pixel = mapView.projection.toPixels(it.geoPoint, null)
            canvas.drawCircle(pixel.x.toFloat(), pixel.y.toFloat(), radius, paint)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        // The first waypoint in route order that has a non-blank note and lies within the radius
        // wins. With a 24 px radius, a tap 15 px right of and 20 px below a centre is 25 px away,
        // so it misses.
        val tapped = points.firstOrNull {
            val pixel = mapView.projection.toPixels(it.geoPoint, null)
            it.note.isNotBlank() && hypot(pixel.x - e.x, pixel.y - e.y) <= radius
        } ?: return false
        onNoteTapped(tapped.note)
        return true
    }
}
