/*
 * Chooses what the app shows and keeps the location service in step with the tracking switch. At
 * start, the device id and saved user name go into TrackingManager and a registration check goes
 * to the tracker server. A spinner shows while isCheckingRegistration, which the check's callback
 * is given, stays true. After that the app shows either the registration form or the
 * drawer-and-top-bar shell holding the map, the walk chooser or the privacy settings.
 * TrackingControl runs alongside whatever is shown, and every request to LocationService goes
 * through sendServiceCommand.
 */
package com.example.morecambewalks

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.osmdroid.util.GeoPoint

/**
 * The drawer entries, shown in this order; each label is also the text that AppTest.open clicks.
 */
private val drawerScreens = listOf(
    AppScreen.Map to "Map",
    AppScreen.WalkSelector to "Choose a walk",
    AppScreen.PrivacySettings to "Privacy settings"
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MorecambeWalksApp() {
    val context = LocalContext.current
    // OkHttp calls back on its own threads; this scope brings their results to the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Map is the first screen shown once the check is settled. RegistrationCallback gets this
    // state together with isCheckingRegistration, so the reply decides between Map and
    // Registration.
    val currentScreen = remember { mutableStateOf(AppScreen.Map) }
    val isCheckingRegistration = remember { mutableStateOf(true) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Runs once when the app first composes. The device id must be in TrackingManager before the
    // check goes out, since the check sends it.
    LaunchedEffect(Unit) {
        // A missing ANDROID_ID becomes an empty string rather than null.
        TrackingManager.deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        TrackingManager.userName = context.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).getString("user_name", "") ?: ""
        TrackerApi.call(
            "check_registration", "device_id" to TrackingManager.deviceId,
            callback = RegistrationCallback(scope, isCheckingRegistration, currentScreen, context)
        )
    }
    // Composed outside the theme's when, so it runs on every screen, even while the spinner shows.
    TrackingControl(scope)

    MaterialTheme {
        when {
            isCheckingRegistration.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Registering turns tracking on, which restarts TrackingControl's effect, and then
            // opens the map.
            currentScreen.value == AppScreen.Registration -> RegistrationScreen(scope) {
                TrackingManager.isTrackingEnabled = true
                currentScreen.value = AppScreen.Map
            }
            else -> ModalNavigationDrawer(drawerState = drawerState, drawerContent = {
                ModalDrawerSheet {
                    // Choosing an entry switches the screen at once; the drawer closes in a
                    // coroutine because closing is an animation.
                    drawerScreens.forEach { (screen, label) ->
                        NavigationDrawerItem(label = { Text(label) }, selected = currentScreen.value == screen, onClick = {
                            currentScreen.value = screen
                            scope.launch { closeDrawer(drawerState) }
                        })
                    }
                }
            }) {
                Scaffold(topBar = {
                    TopAppBar(title = { Text(stringResource(R.string.app_name)) }, navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(Icons.Filled.Menu, contentDescription = "Menu")
                        }
                    })
                }) { padding ->
                    Box(Modifier.padding(padding)) {
                        // Only Map reaches else here, because Registration is handled by the outer
                        // when.
                        when (currentScreen.value) {
                            AppScreen.WalkSelector -> WalkSelectorScreen(scope) { currentScreen.value = AppScreen.Map }
                            AppScreen.PrivacySettings -> PrivacySettingsScreen()
                            else -> MapScreen()
                        }
                    }
                }
            }
        }
    }
}

/**
 * While tracking is on: asks for the location permission, runs LocationService and fetches the
 * other walkers of the group every few seconds. When it goes off, stops the service.
 */
@Composable
private fun TrackingControl(scope: CoroutineScope) {
    val context = LocalContext.current
    // Starts the service if any requested permission is granted, so coarse location alone is
    // enough.
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) sendServiceCommand(context, null)
    }
    // Records that this composition has started tracking. If tracking is off from the start, no
    // STOP_SERVICE is sent; only a switch from on to off sends one.
    var wasTracking by remember { mutableStateOf(false) }
    val isTrackingEnabled = TrackingManager.isTrackingEnabled
    // Keyed on the switch: a change cancels the running effect, which ends the polling loop below,
    // and starts a new one.
    LaunchedEffect(isTrackingEnabled) {
        if (!isTrackingEnabled) {
            if (wasTracking) sendServiceCommand(context, "STOP_SERVICE")
            return@LaunchedEffect
        }
        wasTracking = true
        // With fine location already granted, the service starts at once; otherwise it starts from
        // the permission result.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            sendServiceCommand(context, null)
        } else {
            permissionRequest.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS
            ))
        }
        // Polls the group's walkers every 10 seconds until the effect is cancelled, which happens
        // at the delay when tracking goes off or the composable leaves.
        while (true) {
            // The group code is read afresh each round, so a newly saved code takes effect on the
            // next poll.
            TrackerApi.fetch(scope, "get_participants", "group_code" to TrackingManager.groupCode) { body ->
                val walkers = runCatching {
                    // The walker's own row, matched by device id, is dropped. A null body or any
                    // malformed row makes the whole parse fail, and the list is then left as it
                    // was.
                    JSONArray(body).objects().filter { it.getString("device_id") != TrackingManager.deviceId }.map {
                        OtherParticipant(
                            it.getString("user_name"),
                            GeoPoint(it.getDouble("latitude"), it.getDouble("longitude")),
                            it.getLong("last_seen")
                        )
                    }
                }.getOrNull() ?: return@fetch
                // The clear and the refill run together on the main thread, so the list is
                // replaced in one step.
                TrackingManager.otherParticipants.clear()
                TrackingManager.otherParticipants.addAll(walkers)
            }
            delay(10_000)
        }
    }
}

/**
 * Sends LocationService a command (null starts tracking). The service calls startForeground on
 * every command, so each one goes as a foreground-service start.
 */
fun sendServiceCommand(context: Context, action: String?, extras: Intent.() -> Unit = {}) {
    // Every command, including the start, goes through startForegroundService to the same service;
    // a null action is the plain start.
    context.startForegroundService(Intent(context, LocationService::class.java).setAction(action).apply(extras))
}
