/*
 * Drives LocationService through the running app. Each test launches the app registered as Ann
 * with fine location granted, then builds the service from the start intent the app sent. It then
 * feeds the service simulated positions and commands. Results are read from Robolectric shadows of
 * speech, the vibrator, the sound pool, the media player and notifications, and also from
 * TrackingManager and the pings that reach the mock server. ShadowSystemClock moves the clock to
 * space positions out in time.
 */
package com.example.morecambewalks

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowTextToSpeech

// The app's own classes are instrumented too, so that System.currentTimeMillis follows the test's clock.
@Config(instrumentedPackages = ["com.example.morecambewalks"])
@RunWith(RobolectricTestRunner::class)
class LocationServiceTest : AppTest() {
    private lateinit var service: LocationService
    private val locationManager get() = app.getSystemService(LocationManager::class.java)
    /**
     * Reads the most recently created TextToSpeech instance on each access, so it follows the
     * service's engine.
     */
    private val spoken get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

    @Before
    fun settings() {
        // A one-second alert lets the active note clear well inside waitFor's five seconds.
        TrackingManager.alertDurationSeconds = 1
        TrackingManager.voicePromptsEnabled = true
        TrackingManager.customChimeUri = null
        // Pings get an empty JSON object instead of the mock server's 404.
        reply("ping", "{}")
    }

    /** Ends the service as the system does, so that its alert timers cannot clear the next test's note. */
    @After
    fun destroyService() {
        if (::service.isInitialized) service.onDestroy()
    }

    /** Starts the service with the intent that the app sends when tracking goes on; the host inits speech. */
    private fun startService() {
        // Granting fine location before launch makes the app start the service directly instead of
        // asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launchRegistered()
        // The intent the app sent when tracking turned on; building the service from it matches a
        // real start.
        val start = shadowOf(app).nextStartedService
        service = Robolectric.buildService(LocationService::class.java, start).create().startCommand(0, 1).get()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun command(action: String, extras: Intent.() -> Unit = {}) {
        // Start id 2 follows the first start's id of 1.
        service.onStartCommand(Intent(app, LocationService::class.java).setAction(action).apply(extras), 0, 2)
    }

    private fun fix(latitude: Double, longitude: Double) {
        // Each position has 5 m accuracy and is stamped with the current elapsed-realtime clock,
        // so advancing the clock shows up as time between positions. Idling the looper delivers
        // the position to the service.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = 5f
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the service's private soundPool field by reflection, so its shadow can be asked what
     * was played.
     */
    private fun soundPool() = LocationService::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(service) as SoundPool

    /**
     * Takes the recorded requests in order, waiting up to 5 seconds for each, and skips any call
     * other than ping. If none arrives in time the sequence ends and first throws.
     */
    private fun nextPing(): HttpUrl = generateSequence { server.takeRequest(5, TimeUnit.SECONDS)?.requestUrl }
        .first { it.queryParameter("call") == "ping" }

    @Test
    fun everyCommandShowsTheNotificationAndStopEndsTheService() {
        startService()
        // Any command, not only the start, must leave the foreground notification in place.
        command("REPLAY_VOICE")
        val extras = shadowOf(service).lastForegroundNotification.extras
        assertEquals("Morecambe Walks", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Recording your walk...", extras.getString(Notification.EXTRA_TEXT))
        // STOP_SERVICE must both stop the service and take it out of the foreground.
        command("STOP_SERVICE")
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun reachingAWaypointShowsChimesAndSpeaksItsNote() {
        // The test expects USER to become the walker's name and PHOTO to become a photo request
        // that also sets the photo prompt. It also expects the speech to come in three parts,
        // split at the other tags.
        val note = "Welcome to Morecambe, <USER>! <PHOTO> <W1> Barefoot <500> on"
        TrackingManager.loadedRoutePoints.addAll(listOf(RoutePoint(GeoPoint(54.0718, -2.8699), note), RoutePoint(GeoPoint(54.0733, -2.8733), "")))
        startService()
        // About 1.3 m from the first waypoint, close enough to count as reaching it.
        fix(54.07181, -2.86991)
        waitFor { spoken.size == 3 }
        assertEquals(note, TrackingManager.activeWaypointNote.value)
        assertEquals(note, TrackingManager.lastSpokenNote)
        assertTrue(TrackingManager.isPhotoPromptActive)
        assertTrue(TrackingManager.distanceToNext.value!!.matches(Regex("Next: \\d+ m")))
        // 0.17 miles is roughly the 280 m left from the first waypoint to the second.
        assertEquals(0.17, TrackingManager.remainingDistance, 0.01)
        assertTrue(spoken[0], spoken[0].startsWith("<speak>Welcome to Mor-cum, Ann! Please take a photo at this point"))
        assertEquals(listOf("<speak> Bearfoot </speak>", "<speak> on</speak>"), spoken.drop(1))
        // Two 250 ms buzzes, 200 ms apart, starting at once.
        assertArrayEquals(longArrayOf(0, 250, 200, 250), vibrator.pattern)
        // With no custom chime set, the built-in chime plays.
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.waypoint_chime))
        // The note and the photo prompt clear once the one-second alert time has passed.
        waitFor { TrackingManager.activeWaypointNote.value == null }
        assertFalse(TrackingManager.isPhotoPromptActive)
    }

    @Test
    fun audioFocusIsReleasedAfterABlankWaypointAndFlushedSpeechNoLongerCounts() {
        // Reaching the blank first waypoint must still end with the audio focus abandoned.
        TrackingManager.loadedRoutePoints.addAll(listOf(RoutePoint(GeoPoint(54.0718, -2.8699), ""), RoutePoint(GeoPoint(54.0733, -2.8733), "Here")))
        startService()
        fix(54.0718, -2.8699)
        waitFor { shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest != null }
        // The host plays no silence, so both pauses stay queued until the flushing note stops them, as an engine does.
        command("SPEAK_NOTE") { putExtra("note", "One <W5> <W5>") }
        command("SPEAK_NOTE") { putExtra("note", "Two") }
        val listener = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).utteranceProgressListener
        // Both queued pauses report being stopped, as the second note's flush would make them.
        repeat(2) { listener.onStop("manual_note_pause", false) }
        fix(54.0733, -2.8733)
        waitFor { spoken.last() == "<speak>Here</speak>" }
        // Each note appears once, and the flushed pauses do not hold back the next waypoint's
        // note.
        assertEquals(listOf("<speak>One </speak>", "<speak>Two</speak>", "<speak>Here</speak>"), spoken)
    }

    @Test
    fun customChimeRingsAndWithVoicePromptsOffNothingIsSpoken() {
        // Registers a 300 ms media file for the uri so that ShadowMediaPlayer can prepare and play
        // it.
        val chime = DataSource.toDataSource(app, Uri.parse("content://media/chime.ogg"))
        ShadowMediaPlayer.addMediaInfo(chime, ShadowMediaPlayer.MediaInfo(300, 0))
        var player: ShadowMediaPlayer? = null
        // Captures the shadow of whichever MediaPlayer the service creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        TrackingManager.customChimeUri = "content://media/chime.ogg"
        TrackingManager.voicePromptsEnabled = false
        TrackingManager.loadedRoutePoints.add(RoutePoint(GeoPoint(54.0718, -2.8699), "Quiet"))
        startService()
        fix(54.0718, -2.8699)
        // With voice prompts off, the note is still recorded as the last one given.
        waitFor { TrackingManager.lastSpokenNote == "Quiet" }
        waitFor { TrackingManager.activeWaypointNote.value == null }
        assertTrue(spoken.isEmpty())
        assertEquals(chime, player?.dataSource)
        // The custom chime replaces the built-in one.
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.waypoint_chime))
    }

    @Test
    fun pingsTheFirstFixAtOnceThenSteadyMovesAndRecordsThem() {
        startService()
        // The first position is pinged at once.
        fix(54.07, -2.87)
        assertEquals("54.07", nextPing().queryParameter("latitude"))
        // Four moves of about 11 m north, each 3.1 s after the last, 12.4 s in all.
        for (step in 1..4) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(3100))
            fix(54.07 + step * 0.0001, -2.87)
        }
        // The next ping must carry only the last position, 54.0704, and only that position is
        // recorded; the three before it are neither pinged nor kept.
        val ping = nextPing()
        assertEquals("54.0704", ping.queryParameter("latitude"))
        assertEquals("Ann", ping.queryParameter("user_name"))
        assertEquals(listOf(54.0704), TrackingManager.recordedPoints.map { it.latitude })
        // The recorded point is also written to a file, one line per point.
        assertEquals(1, File(app.filesDir, "current_track.txt").readLines().size)
        TrackingManager.recordedPoints.clear()
        // A freshly created service reads that file back into recordedPoints.
        Robolectric.buildService(LocationService::class.java).create()
        assertEquals(listOf(54.0704), TrackingManager.recordedPoints.map { it.latitude })
    }

    @Test
    fun silentMockMoveInTestModeMovesThenPingsWithoutChime() {
        TrackingManager.testModeEnabled = true
        TrackingManager.loadedRoutePoints.add(RoutePoint(GeoPoint(54.08, -2.86), "Here"))
        startService()
        fix(54.07, -2.87)
        // Consumes the ping for the first position, so the next ping must come from the MOCK_MOVE.
        nextPing()
        command("MOCK_MOVE") {
            putExtra("lat", 54.08)
            putExtra("lon", -2.86)
            putExtra("silent", true)
        }
        assertEquals("54.08", nextPing().queryParameter("latitude"))
        waitFor { spoken.isNotEmpty() }
        assertEquals("Here", TrackingManager.lastSpokenNote)
        // With silent set, reaching the waypoint still speaks its note but never vibrates.
        assertNull(vibrator.pattern)
    }

    @Test
    fun speakReplayAndSendPingCommands() {
        startService()
        command("SPEAK_NOTE") { putExtra("note", "Hello <USER>") }
        assertEquals("<speak>Hello Ann</speak>", spoken.last())
        // The test expects the respelt place names and the ampersand escaped inside the SSML speak
        // wrapper.
        TrackingManager.lastSpokenNote = "Heysham & Morecambe"
        command("REPLAY_VOICE")
        assertEquals("<speak>Hee-shum &amp; Mor-cum</speak>", spoken.last())
        // The SEND_PING ping is expected to carry this last known GPS position.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").also {
            it.latitude = 54.06
            it.longitude = -2.88
        })
        command("SEND_PING")
        assertEquals("54.06", nextPing().queryParameter("latitude"))
    }

    @Test
    fun pingsReachTheStubServerAsTheWalkersPosition() {
        // Binds port 0 to get a free port, then closes it so that the Python stub can listen
        // there.
        val port = ServerSocket(0).use { it.localPort }
        val stub = ProcessBuilder("python3", "stubs/tracker_server.py", "$port").start()
        try {
            // Blocks until the stub prints its first line, before the service starts pinging.
            stub.inputStream.bufferedReader().readLine()
            startService()
            // Set after startService, so only the service's pings go to the stub, while the app's
            // launch calls still reach the mock server.
            TrackingManager.serverUrl = "http://127.0.0.1:$port/api/user/ping"
            fix(54.0712, -2.8705)
            val walkers = URL("${TrackingManager.serverUrl}?call=get_participants&group_code=public")
            // Polls the stub's get_participants reply until Ann's row shows group public and the
            // pinged latitude.
            waitFor { walkers.readText().contains(""""user_name": "Ann", "group_code": "public", "latitude": 54.0712""") }
        } finally {
            // Ends the stub process even when the wait fails.
            stub.destroy()
        }
    }
}
