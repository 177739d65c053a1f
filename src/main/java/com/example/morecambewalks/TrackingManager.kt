/*
 * Holds app-wide walk and tracking state in one singleton, mostly as Compose state, so composables
 * that read it recompose when it changes. Recorded points are mirrored to a text file in app
 * storage. persistPoint appends one line per point, loadPersistedPoints rebuilds the in-memory
 * list from that file, and clearPersistedPoints deletes the file and resets the walk.
 * resetCurrentWalk clears only the loaded route, features and progress values, and leaves the
 * recorded track alone.
 */
package com.example.morecambewalks

import android.content.Context
import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

// Shared tracking and walk state
object TrackingManager {
    private const val TRACK_FILE = "current_track.txt"

    var recordedPoints = mutableStateListOf<RecordedPoint>()
    var lastPhysicalLocation: Location? = null
    var otherParticipants = mutableStateListOf<OtherParticipant>()

    var loadedRoutePoints = mutableStateListOf<RoutePoint>()
    var loadedFeatures = mutableStateListOf<FeaturePoint>()
    var distanceToNext = mutableStateOf<String?>(null)
    var activeWaypointNote = mutableStateOf<String?>(null)
    var lastSpokenNote by mutableStateOf<String?>(null)
    var customChimeUri: String? = null
    var isPhotoPromptActive by mutableStateOf(false)
    var alertDurationSeconds = 20
    var lastRecordedLocation by mutableStateOf<Location?>(null)
    var currentWalkName by mutableStateOf<String?>(null)
    
    var groupCode by mutableStateOf("public")
    var totalDistance by mutableStateOf(0.0)
    var remainingDistance by mutableStateOf(0.0)
    val isCircular = true
    /**
     * A value of -1 means no route point has been reached yet, and resetCurrentWalk restores it to
     * -1.
     */
    var lastReachedIndex = -1

    // Track recording settings
    var recordingDistance = BuildConfig.RECORDING_DISTANCE
    var recordingAngle = BuildConfig.RECORDING_ANGLE
    
    var showRecordedTrack by mutableStateOf(true)
    var showOtherParticipants by mutableStateOf(true)
    var isLogging by mutableStateOf(true)
    var isTrackingEnabled by mutableStateOf(false)
    var voicePromptsEnabled by mutableStateOf(true)
    
    // The tracker server: every call the app makes goes to this address
    var serverUrl = "https://tracker.example/api/user/ping"

    // Identity settings
    var deviceId: String = ""
    var userName: String = ""
    
    /**
     * This is a plain list, not Compose state, so changes to it do not trigger recomposition.
     */
    val recentBearings = mutableListOf<Float>()

    // DEVELOPER SIMULATION TOOLS
    var testModeEnabled by mutableStateOf(false)
    var testBearing by mutableFloatStateOf(0f)
    var latOffset by mutableDoubleStateOf(0.0)
    var lonOffset by mutableDoubleStateOf(0.0)

    fun loadPersistedPoints(context: Context) {
        val file = File(context.filesDir, TRACK_FILE)
        if (file.exists()) {
            try {
                val lines = file.readLines()
                // Lines that do not split into exactly four colon-separated fields are skipped. A
                // four-field line with a non-numeric field throws instead and is caught below.
                val points = lines.mapNotNull { line ->
                    val parts = line.split(":")
                    if (parts.size == 4) {
                        RecordedPoint(
                            parts[0].toDouble(),
                            parts[1].toDouble(),
                            parts[2].toDouble(),
                            parts[3].toFloat()
                        )
                    } else null
                }
                // The list is only replaced after every line has parsed, so a parse failure leaves
                // the previous in-memory points untouched.
                recordedPoints.clear()
                recordedPoints.addAll(points)
                if (points.isNotEmpty()) {
                    isLogging = true
                }
            } catch (e: Exception) { 
                // A single bad value discards every point stored in the file, not just the faulty
                // line.
                file.delete() // Corrupt file, clean it
            }
        }
    }

    fun persistPoint(context: Context, point: RecordedPoint) {
        val file = File(context.filesDir, TRACK_FILE)
        // The field order must match the parser in loadPersistedPoints: latitude, longitude,
        // altitude, accuracy. Each call adds one line, so the file keeps growing until
        // clearPersistedPoints deletes it.
        file.appendText("${point.latitude}:${point.longitude}:${point.altitude}:${point.accuracy}\n")
    }

    fun clearPersistedPoints(context: Context) {
        val file = File(context.filesDir, TRACK_FILE)
        if (file.exists()) {
            file.delete()
        }
        recordedPoints.clear()
        // Clearing the track also drops the loaded route, its features and all progress values.
        resetCurrentWalk()
        // Ensure logging state remains active after clear
        isLogging = true
    }

    /**
     * This does not touch recordedPoints or the track file.
     */
    fun resetCurrentWalk() {
        loadedRoutePoints.clear()
        loadedFeatures.clear()
        lastReachedIndex = -1
        distanceToNext.value = null
        activeWaypointNote.value = null
        currentWalkName = null
        totalDistance = 0.0
        remainingDistance = 0.0
    }
}
