/*
 * Runs as a foreground service that takes each GPS fix, shifts it by a test offset when test mode
 * is on, and passes it to two checks. The first check compares the fix with the loaded route
 * waypoints and drives chimes, vibration and spoken notes. The second is a movement filter that
 * sends HTTP pings and records points. Shared state lives in TrackingManager, which this service
 * both reads and writes. Intents to onStartCommand select mock moves, spoken notes, replays,
 * manual pings or shutdown. speakWithReplacement turns text into SSML utterances and silent pauses
 * and counts them, so the TTS listener can release audio focus once the queue empties.
 */
package com.example.morecambewalks

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.app.NotificationCompat

import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Acts as its own LocationListener and TextToSpeech init callback, so it registers itself with
 * LocationManager and is handed to its own TextToSpeech constructor.
 */
class LocationService : Service(), LocationListener, TextToSpeech.OnInitListener {

    private var trackingJob: Job? = null
    /**
     * Timer that clears the on-screen waypoint note. playChimes cancels it before a new alert, so
     * an older timer cannot clear a newer note.
     */
    internal var alertJob: Job? = null

    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    private var tts: TextToSpeech? = null
    private var toneGenerator: ToneGenerator? = null
    private var soundPool: SoundPool? = null
    /**
     * Stays 0 when no raw chime resource was loaded, which playDefaultChimes treats as the signal
     * to fall back to ToneGenerator beeps.
     */
    private var chimeSoundId: Int = 0
    /**
     * Becomes true only after a successful onInit; every speaking path checks it and silently
     * skips speech until then.
     */
    internal var isTtsReady = false
    /**
     * The SupervisorJob keeps one failed alert coroutine from cancelling the others; the whole
     * scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Written by the utterance listener's onStart; playChimes reads it to judge how long the
     * current speech has been running.
     */
    internal var lastSpeechStartTime: Long = 0
    /**
     * Counts utterances queued but not yet finished. It is atomic because TTS callbacks arrive on
     * a different thread from the coroutines that increment it.
     */
    private val pendingSpeechCount = AtomicInteger(0)

    /**
     * The last fix after any test offset; SEND_PING prefers it over the LocationManager cache.
     */
    private var lastKnownLocation: Location? = null
    /**
     * Set by a MOCK_MOVE intent and cleared at the end of each onLocationChanged, so it only
     * silences the alerts from that one replayed fix.
     */
    private var isSilentMockMove = false

    private val client = OkHttpClient()
    /**
     * A getter, so a server URL changed in TrackingManager takes effect on the next ping.
     */
    private val baseUrl get() = TrackingManager.serverUrl

    /**
     * Sampling state for checkLiveStreaming: the last fix compared and when, so comparisons happen
     * at most once per 3 seconds.
     */
    private var lastCheckLocation: Location? = null
    private var lastCheckTime: Long = 0L
    /**
     * Makes the first usable fix after creation ping at once, before any bearing history exists.
     */
    private var hasSentFirstPing = false

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        
        try {
            // Construction can throw; toneGenerator then stays null and the beep fallback plays
            // nothing.
            toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (TrackingManager.deviceId.isBlank()) {
            // Filled once from ANDROID_ID when blank; if that lookup gives null the id stays blank
            // and checkLiveStreaming returns early on every fix.
            TrackingManager.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
        
        // The channel must exist before onStartCommand posts the foreground notification on it.
        createNotificationChannel()
        TrackingManager.loadPersistedPoints(this)
        // Initialisation is asynchronous; onInit runs later, and until then speech requests are
        // dropped rather than queued.
        tts = TextToSpeech(this, this)
        
        // Initialize SoundPool for low-latency chimes
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // With one stream, only one chime sound plays at a time.
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(audioAttributes)
            .build()
        
        // Load default chime resource if available
        val resId = resources.getIdentifier("waypoint_chime", "raw", packageName)
        // getIdentifier returns 0 when the resource is absent, leaving chimeSoundId at 0.
        if (resId != 0) {
            chimeSoundId = soundPool?.load(this, resId, 1) ?: 0
        }
    }

    /**
     * On any status other than SUCCESS nothing is configured and isTtsReady stays false.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.UK
            tts?.setSpeechRate(BuildConfig.TTS_SPEECH_RATE)
            tts?.setPitch(BuildConfig.TTS_PITCH)
            
            // Speak as navigation guidance
            tts?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )

            isTtsReady = true
            // Each end callback (done, error or stop) decrements the counter once, balancing the
            // increment made for each utterance in speakWithReplacement.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    lastSpeechStartTime = System.currentTimeMillis()
                }
                override fun onDone(utteranceId: String?) {
                    // Uses <= 0, so focus is also released if the count is already at or below
                    // zero.
                    if (pendingSpeechCount.decrementAndGet() <= 0) {
                        abandonAudioFocus()
                    }
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    if (pendingSpeechCount.decrementAndGet() <= 0) {
                        abandonAudioFocus()
                    }
                }
                // Utterances that a QUEUE_FLUSH or stop cuts off end here rather than in onDone.
                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    if (pendingSpeechCount.decrementAndGet() <= 0) {
                        abandonAudioFocus()
                    }
                }
            })
        }
    }

    /**
     * Timings in ms: no delay, 250 on, 200 off, 250 on, about 700 ms in total.
     */
    private fun triggerVibration() {
        val vibrator = getSystemService(Vibrator::class.java)
        // Pattern: [delay, vibrate, sleep, vibrate] -> double vibration
        val timings = longArrayOf(0, 250, 200, 250)
        val effect = VibrationEffect.createWaveform(timings, -1) // -1 means no repeat
        vibrator.vibrate(effect)
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every command, including restarts with a null intent, so the service stays in
        // the foreground with notification id 1.
        startForeground(1, createNotification())

        when (intent?.action) {
            "MOCK_MOVE" -> {
                val targetLat = intent.getDoubleExtra("lat", 0.0)
                val targetLon = intent.getDoubleExtra("lon", 0.0)
                val testBearing = intent.getFloatExtra("bearing", 0f)
                isSilentMockMove = intent.getBooleanExtra("silent", false)
                val realLoc = TrackingManager.lastPhysicalLocation
                if (realLoc != null) {
                    // Offsets are target minus real, so adding them to the real fix in
                    // onLocationChanged lands on the target. For example, real 54.07 and target
                    // 54.08 give an offset of 0.01. They only take effect while testModeEnabled is
                    // true.
                    TrackingManager.latOffset = targetLat - realLoc.latitude
                    TrackingManager.lonOffset = targetLon - realLoc.longitude
                }
                TrackingManager.testBearing = testBearing
                if (realLoc != null) {
                    // Replays the last real fix so proximity and streaming checks see the shifted
                    // position at once. The ping then uses lastRecordedLocation, which that call
                    // has just set.
                    onLocationChanged(realLoc)
                    sendPing(TrackingManager.lastRecordedLocation!!)
                }
            }
            "SPEAK_NOTE" -> {
                val note = intent.getStringExtra("note") ?: ""
                if (note.isNotBlank() && isTtsReady) {
                    // QUEUE_FLUSH cuts off current speech; the cut utterances end in onStop, so
                    // the counter still balances.
                    speakWithReplacement(note, TextToSpeech.QUEUE_FLUSH, "manual_note")
                }
            }
            "REPLAY_VOICE" -> {
                val lastNote = TrackingManager.lastSpokenNote
                if (lastNote != null && isTtsReady) {
                    speakWithReplacement(lastNote, TextToSpeech.QUEUE_FLUSH, "replay_note")
                }
            }
            "SEND_PING" -> { 
                // Uses the service's own last fix first, then the cached GPS fix, then the network
                // fix. If the location permission is missing, SecurityException gives null and no
                // ping is sent.
                val lastLoc = lastKnownLocation ?: run {
                    val locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    try {
                        locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) 
                            ?: locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    } catch (e: SecurityException) {
                        null
                    }
                }
                lastLoc?.let {
                    sendPing(it)
                }
            }
            "STOP_SERVICE" -> {
                stopTracking()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                // START_NOT_STICKY stops the system from recreating the service after this
                // deliberate stop.
                return START_NOT_STICKY
            }
        }

        if (intent?.action != "STOP_SERVICE") {
            // Runs after every other action and after a sticky restart with a null intent;
            // registering the same listener again replaces its earlier request.
            startTracking()
        }
        return START_STICKY
    }

    /**
     * A missing location permission is swallowed, so tracking silently does not start.
     */
    private fun startTracking() {
        try {
            val locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Every 1 second, force at least 1 meter of movement to trigger an update
            // using GPS_PROVIDER for higher precision.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1.0f, this)
        } catch (e: SecurityException) {}
    }

    private fun stopTracking() {
        val locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Unregisters this listener so no further fixes reach onLocationChanged.
        locManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        // Fixes from the "mock" provider never replace lastPhysicalLocation, so mock offsets stay
        // relative to real GPS.
        if (location.provider != "mock") { TrackingManager.lastPhysicalLocation = location }
        val finalLocation = if (TrackingManager.testModeEnabled) {
            // Shifts a copy, leaving the provider's Location untouched and lastPhysicalLocation
            // unshifted.
            Location(location).apply {
                latitude += TrackingManager.latOffset
                longitude += TrackingManager.lonOffset
            }
        } else location
        lastKnownLocation = finalLocation
        TrackingManager.lastRecordedLocation = finalLocation
        // Proximity runs before streaming, and the silent flag is cleared only after both have
        // run.
        checkProximityAlerts(finalLocation)
        checkLiveStreaming(finalLocation)
        isSilentMockMove = false
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}

    /**
     * Works in two phases. First it marks every unalerted waypoint within the alert distance. Then
     * it finds the next unvisited waypoint after lastReachedIndex and publishes the distance to it
     * and the remaining route length in miles.
     */
    private fun checkProximityAlerts(currentLocation: Location) {
        // 1. Check for waypoints we just hit (within 10m trigger)
        TrackingManager.loadedRoutePoints.forEachIndexed { index, markerData ->
            if (!markerData.hasBeenAlerted) {
                // A bare Location is built only to reach distanceTo.
                val markerLocation = Location("").apply {
                    latitude = markerData.geoPoint.latitude
                    longitude = markerData.geoPoint.longitude
                }
                val distance = currentLocation.distanceTo(markerLocation)

                if (distance < BuildConfig.PROXIMITY_ALERT_DISTANCE) {
                    // If several waypoints fall in range on one fix, each gets playChimes and
                    // lastReachedIndex ends at the highest of them.
                    TrackingManager.loadedRoutePoints[index].hasBeenAlerted = true
                    TrackingManager.lastReachedIndex = index // Anchor for sequential logic
                    playChimes(markerData.note)
                }
            }
        }

        // 2. Logic for "Distance to Next Alert" and "Remaining Walk"
        // Look ahead from the last reached index
        val startCheck = TrackingManager.lastReachedIndex + 1
        // -1 means no next waypoint was found. With lastReachedIndex still at -1, the forward scan
        // starts at index 0.
        var nextWpIndex = -1
        
        // Find next unvisited waypoint in the sequence
        for (i in startCheck until TrackingManager.loadedRoutePoints.size) {
            if (!TrackingManager.loadedRoutePoints[i].hasBeenAlerted) {
                nextWpIndex = i
                break
            }
        }

        // Circular wrap-around: If we reached the end and it's a loop, check from start
        if (nextWpIndex == -1 && TrackingManager.isCircular) {
            // When lastReachedIndex is -1, the range 0..-1 is empty and this scan does nothing.
            for (i in 0..TrackingManager.lastReachedIndex) {
                if (!TrackingManager.loadedRoutePoints[i].hasBeenAlerted) {
                    nextWpIndex = i
                    break
                }
            }
        }

        if (nextWpIndex != -1) {
            val nextWp = TrackingManager.loadedRoutePoints[nextWpIndex]
            val wpLocation = Location("").apply {
                latitude = nextWp.geoPoint.latitude
                longitude = nextWp.geoPoint.longitude
            }
            val dist = currentLocation.distanceTo(wpLocation)
            // Over 1000 m is shown in km with one decimal, otherwise in whole metres. For example,
            // 1534 gives "Next: 1.5 km", 820 gives "Next: 820 m", and exactly 1000 gives "1000 m".
            TrackingManager.distanceToNext.value = "Next: " + if (dist > 1000) String.format("%.1f km", dist/1000.0) else "${dist.toInt()} m"

            // Calculate total remaining distance
            var totalDistRemaining = dist.toDouble()
            
            // Sum up segments until we hit an already visited waypoint
            var tempIdx = nextWpIndex
            // Adds legs forward from the next waypoint, wrapping past the last index to 0, until
            // the following point is already alerted. There are at most size-1 legs: with 4
            // points, none alerted and next = 0, it sums 0→1, 1→2 and 2→3.
            for (count in 1 until TrackingManager.loadedRoutePoints.size) {
                val currentPoint = TrackingManager.loadedRoutePoints[tempIdx].geoPoint
                val nextIdx = (tempIdx + 1) % TrackingManager.loadedRoutePoints.size
                if (TrackingManager.loadedRoutePoints[nextIdx].hasBeenAlerted) break
                
                val legStart = Location("").apply { latitude = currentPoint.latitude; longitude = currentPoint.longitude }
                val legEnd = Location("").apply { latitude = TrackingManager.loadedRoutePoints[nextIdx].geoPoint.latitude; longitude = TrackingManager.loadedRoutePoints[nextIdx].geoPoint.longitude }
                totalDistRemaining += legStart.distanceTo(legEnd)
                tempIdx = nextIdx
            }
            // Metres to miles
            val miles = 0.000621371 * totalDistRemaining
            // Before any waypoint is reached, the value is capped at totalDistance unless it
            // exceeds it by more than 0.1. With a total of 3.0: 2.8 stays 2.8, 3.05 becomes 3.0,
            // and 3.5 stays 3.5.
            if (TrackingManager.lastReachedIndex == -1) {
                TrackingManager.remainingDistance = min(TrackingManager.totalDistance, miles)
                if (miles > TrackingManager.totalDistance + 0.1) TrackingManager.remainingDistance = miles
            } else {
                TrackingManager.remainingDistance = miles
            }
        } else {
            // No unvisited waypoint is left, so the next-distance text is cleared and the
            // remaining distance is zero.
            TrackingManager.distanceToNext.value = null
            TrackingManager.remainingDistance = 0.0
        }
    }

    private fun playChimes(note: String) {
        // Cancels only the previous clear timer; an earlier alert coroutine that is still playing
        // keeps running.
        alertJob?.cancel()
        // onLocationChanged clears the flag before this coroutine runs, so it is read here.
        val silent = isSilentMockMove
        serviceScope.launch {
            // Focus is skipped only for a silent move with no note, when nothing will be heard.
            if (note.isNotBlank() || !silent) {
                requestAudioFocus()
            }

            if (note.isNotBlank()) {
                // These TrackingManager updates are made on the Main dispatcher, not on the IO
                // thread this coroutine runs on.
                withContext(Dispatchers.Main) {
                    TrackingManager.activeWaypointNote.value = note
                    TrackingManager.lastSpokenNote = note
                    // Checks the raw note before <PHOTO> is replaced for speech.
                    TrackingManager.isPhotoPromptActive = note.contains("<PHOTO>")
                }
            }

            if (!silent) {
                triggerVibration()
                val customUri = TrackingManager.customChimeUri
                if (!customUri.isNullOrBlank()) {
                    // The custom chime uses alarm usage and a synchronous prepare. start() does
                    // not wait, and the player releases itself on completion. On any failure it is
                    // released and the default chime plays instead.
                    val player = MediaPlayer()
                    try {
                        player.apply {
                            setDataSource(applicationContext, Uri.parse(customUri))
                            setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                            )
                            prepare()
                            start()
                            setOnCompletionListener { it.release() }
                        }
                    } catch (e: Exception) {
                        player.release()
                        playDefaultChimes()
                    }
                } else {
                    playDefaultChimes()
                }
            }

            if (note.isBlank()) {
                // Focus taken for the chime is released once the chime has had time to finish.
                if (!silent) delay(1000)
                abandonAudioFocus()
                return@launch
            }
            
            // Voice disabled or TTS not ready: the note stays on screen, but focus is released as
            // in the no-note case.
            if (!TrackingManager.voicePromptsEnabled || !isTtsReady) {
                if (!silent) delay(1000)
                abandonAudioFocus()
            } else {
                // A short gap between the chime and the speech.
                delay(300)

                // Short holding phrase if the current speech has been running for a long time
                if (tts?.isSpeaking == true) {
                    val now = System.currentTimeMillis()
                    // The holding phrase is queued only when the utterance now playing started
                    // more than 10000 ms ago. For example, speech that started 12 s ago qualifies.
                    if (now - lastSpeechStartTime > 10000) {
                        speakWithReplacement(
                            text = BuildConfig.TTS_WAIT_SNIPPET,
                            queueMode = TextToSpeech.QUEUE_ADD,
                            utteranceId = "wait_snippet"
                        )
                    }
                }

                // With two or more utterances still outstanding, the slow-down message is queued
                // ahead of this note.
                if (pendingSpeechCount.get() >= 2) {
                    speakWithReplacement(
                        text = BuildConfig.TTS_SLOW_DOWN_MESSAGE,
                        queueMode = TextToSpeech.QUEUE_ADD,
                        utteranceId = "slow_down"
                    )
                }

                // QUEUE_ADD makes the note wait behind any speech in progress instead of cutting
                // it off.
                speakWithReplacement(
                    text = note,
                    queueMode = TextToSpeech.QUEUE_ADD,
                    utteranceId = "waypoint_note"
                )
            }

            // The timer starts once speech is queued, not when it ends. With alertDurationSeconds
            // = 30, the note clears 30000 ms later unless a newer alert cancels this job first.
            alertJob = serviceScope.launch {
                delay(TrackingManager.alertDurationSeconds * 1000L)
                withContext(Dispatchers.Main) {
                    TrackingManager.activeWaypointNote.value = null
                    TrackingManager.isPhotoPromptActive = false
                }
            }
        }
    }

    /**
     * Both branches suspend for about 750 ms (the beeps are 450 + 300), so the caller's following
     * 1 s focus hold begins after the sound.
     */
    private suspend fun playDefaultChimes() {
        if (chimeSoundId != 0) {
            // Play loaded raw resource
            soundPool?.play(chimeSoundId, 1f, 1f, 1, 0, 1.0f)
            delay(750)
        } else {
            // Fallback: double beep using ToneGenerator
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 250)
            delay(450)
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 250)
            delay(300)
        }
    }

    private fun checkLiveStreaming(location: Location) {
        // A blank device id turns off pinging and recording entirely.
        if (TrackingManager.deviceId.isBlank()) return
        // Fixes that report accuracy worse than 20 m are ignored. Fixes without an accuracy value
        // pass through.
        if (location.hasAccuracy() && location.accuracy > 20f) return

        if (location.hasSpeed()) {
            // Below 0.5 m/s the walker counts as stationary and the bearing history is dropped, so
            // three fresh bearings are needed after moving again.
            if (location.speed < 0.5f) {
                TrackingManager.recentBearings.clear()
                return
            }
        }

        if (!hasSentFirstPing) {
            hasSentFirstPing = true
            sendPing(location)
        } else {
            val now = System.currentTimeMillis()
            if (now - lastCheckTime < 3000) return 

            // The first ping does not seed lastCheckLocation, so the next accepted fix only
            // becomes the comparison base.
            val lastLoc = lastCheckLocation
            lastCheckLocation = location
            lastCheckTime = now

            if (lastLoc != null) {
                val distance = lastLoc.distanceTo(location)
                // A move at least recordingDistance long adds its bearing to a three-item window.
                // Shorter moves clear the window.
                if (distance >= TrackingManager.recordingDistance) {
                    val bearing = lastLoc.bearingTo(location)
                    TrackingManager.recentBearings.add(bearing)
                    if (TrackingManager.recentBearings.size > 3) TrackingManager.recentBearings.removeAt(0)

                    if (TrackingManager.recentBearings.size == 3) {
                        // Only when all three recent bearings agree within recordingAngle is the
                        // fix pinged, and recorded and persisted when logging is on.
                        val isMovingSteady = isDirectionConsistent(TrackingManager.recentBearings, TrackingManager.recordingAngle)
                        if (isMovingSteady) {
                            sendPing(location)
                            if (TrackingManager.isLogging) {
                                val newRP = RecordedPoint(location.latitude, location.longitude, location.altitude, location.accuracy)
                                TrackingManager.recordedPoints.add(newRP)
                                TrackingManager.persistPoint(this, newRP)
                            }
                        }
                    }
                } else {
                    TrackingManager.recentBearings.clear()
                }
            }
        }
    }

    /**
     * Compares every pair and folds differences across north. For example, -170 and 170 differ by
     * 340, which becomes 20. An empty or single-item list returns true.
     */
    private fun isDirectionConsistent(bearings: List<Float>, threshold: Float): Boolean {
        for (i in bearings.indices) {
            for (j in i + 1 until bearings.size) {
                var diff = abs(bearings[i] - bearings[j])
                if (diff > 180) diff = 360 - diff
                if (diff > threshold) return false
            }
        }
        return true
    }

    private fun sendPing(location: Location) {
        // An unparseable server URL means no ping is sent.
        val httpUrl = baseUrl.toHttpUrlOrNull() ?: return
        val urlBuilder = httpUrl.newBuilder()
            .addQueryParameter("call", "ping")
            .addQueryParameter("device_id", TrackingManager.deviceId)
            .addQueryParameter("user_name", TrackingManager.userName)
            .addQueryParameter("group_code", TrackingManager.groupCode)
            .addQueryParameter("latitude", location.latitude.toString())
            .addQueryParameter("longitude", location.longitude.toString())
            .addQueryParameter("altitude", location.altitude.toString())
            .addQueryParameter("accuracy", location.accuracy.toString())
            .addQueryParameter("bearing", location.bearing.toString())
            .addQueryParameter("test_mode", if (TrackingManager.testModeEnabled) "1" else "0")
        
        val request = Request.Builder().url(urlBuilder.build().toString()).build()
        // The request is asynchronous, so the callbacks run on an OkHttp thread; closing the
        // response frees its connection.
        client.newCall(request).enqueue(object : Callback {
            // Pings are best-effort; failures are ignored
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing notification silent; creating an existing channel again
        // has no effect.
        val channel = NotificationChannel("location_tracking", "Location Tracking", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * The ongoing notification that startForeground requires.
     */
    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, "location_tracking")
            .setContentTitle("Morecambe Walks")
            .setContentText("Recording your walk...")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    internal fun requestAudioFocus() {
        val focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        // The request is built once and reused, because abandonAudioFocusRequest needs the same
        // object. Other audio is allowed to duck instead of stopping.
        if (focusRequest == null || focusRequest?.focusGain != focusGain) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            focusRequest = AudioFocusRequest.Builder(focusGain)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener { }
                .build()
        }
        audioManager?.requestAudioFocus(focusRequest!!)
    }

    internal fun abandonAudioFocus() {
        // Does nothing if focus was never requested.
        focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        abandonAudioFocus()
        val locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locManager.removeUpdates(this)
        trackingJob?.cancel()
        serviceScope.cancel()
        toneGenerator?.release()
        soundPool?.release()
        // Stops queued speech before shutting the engine down.
        tts?.stop()
        tts?.shutdown()
    }

    /**
     * Replaces placeholders and phonetic spellings, joins <T> with a hyphen, and splits on pause
     * tags. Each piece becomes one TTS utterance. Only the first text piece uses the caller's
     * queue mode, so a QUEUE_FLUSH never flushes this text's own earlier pieces.
     */
    private fun speakWithReplacement(text: String, queueMode: Int, utteranceId: String) {
        var processedText = text
            .replace("<USER>", TrackingManager.userName)
            .replace("<PHOTO>", BuildConfig.TTS_PHOTO_WARNING)
        
        // Automatic phonetic replacements for TTS engine (Case-Insensitive)
        val phoneticMap = mapOf(
            "Morecambe" to "Mor-cum",
            "Heysham" to "Hee-shum",
            "Bare" to "Bear"
        )
        
        // Matching is by substring, so words containing these names also change; for example
        // "barely" becomes "Bearly".
        phoneticMap.forEach { (word, phonetic) ->
            processedText = processedText.replace(word, phonetic, ignoreCase = true)
        }
        
        // Remove any spaces around the <T> marker to tighten hyphenated words
        processedText = processedText.replace("""\s*<T>\s*""".toRegex(RegexOption.IGNORE_CASE), "-")
        
        // Split text into segments around the pause tags <Number> and <WNumber>
        val pauseRegex = Regex("""<(\d+)>|<W(\d+)>""", RegexOption.IGNORE_CASE)
        
        // Keeps each pause tag as its own segment. For example, "Hi<2000>there<W3>" gives "Hi",
        // "<2000>", "there" and "<W3>".
        val segments = mutableListOf<String>()
        var lastIndex = 0
        pauseRegex.findAll(processedText).forEach { match ->
            if (match.range.first > lastIndex) segments.add(processedText.substring(lastIndex, match.range.first))
            segments.add(match.value)
            lastIndex = match.range.last + 1
        }
        if (lastIndex < processedText.length) segments.add(processedText.substring(lastIndex))

        var currentMode = queueMode
        val params = Bundle()
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)

        segments.forEach { segment ->
            val trimmedSegment = segment.trim()
            if (trimmedSegment.isBlank()) return@forEach

            // <n> is a pause in milliseconds and <Wn> a pause in seconds.
            val numMatch = Regex("""<(\d+)>""").matchEntire(trimmedSegment)
            val pauseMatch = Regex("""<W(\d+)>""", RegexOption.IGNORE_CASE).matchEntire(trimmedSegment)

            if (numMatch != null) {
                val durationMs = numMatch.groupValues[1].toLong()
                // Every queued utterance, pauses included, increments the counter. The listener in
                // onInit decrements it on done, error or stop and releases audio focus at zero, so
                // each increment needs a matching utterance.
                pendingSpeechCount.incrementAndGet()
                tts?.playSilentUtterance(durationMs, TextToSpeech.QUEUE_ADD, "${utteranceId}_pause")
            } else if (pauseMatch != null) {
                // For example, <W3> gives 3000 ms of silence.
                val durationMs = pauseMatch.groupValues[1].toLong() * 1000L
                pendingSpeechCount.incrementAndGet()
                tts?.playSilentUtterance(durationMs, TextToSpeech.QUEUE_ADD, "${utteranceId}_pause")
            } else {
                // Plain text: wrap as SSML and speak
                val ssml = convertSegmentToSsml(segment)
                pendingSpeechCount.incrementAndGet()
                // Every text piece shares the caller's utterance id, while pauses use the id with
                // "_pause" appended.
                tts?.speak(ssml, currentMode, params, utteranceId) // Use same utteranceId for progress listener
                currentMode = TextToSpeech.QUEUE_ADD
            }
        }
    }

    /**
     * Escapes XML characters, removing &lt;E&gt;-style markers together with their trailing space,
     * and wraps the result in a speak element.
     */
    private fun convertSegmentToSsml(input: String): String {
        // The ampersand is escaped first so the entities added afterwards are not escaped again.
        var ssml = input.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("'", "&apos;")
            .replace("\"", "&quot;")

        // Strip the <E>, <H>, <L>, <F> and <S> tags, which aren't SSML
        val tagRegex = Regex("""&lt;([EHLFS])&gt;\s*""", RegexOption.IGNORE_CASE)
        // For example, "Hi <E> there" becomes "Hi there".
        ssml = tagRegex.replace(ssml, "")

        return "<speak>$ssml</speak>"
    }
}
