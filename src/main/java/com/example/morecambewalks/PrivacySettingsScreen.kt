/*
 * Lets the walker change tracking, display and sound settings, with each switch writing straight
 * into TrackingManager. The tracking switch is the same flag TrackingControl watches, so turning
 * it off stops the location service. The group code is edited as a local draft and committed only
 * by its button, which also sends a ping. Test mode is offered only on the admin device.
 */
package com.example.morecambewalks

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun PrivacySettingsScreen() {
    val context = LocalContext.current
    // A draft seeded from the saved code when the screen opens; typing does not change
    // TrackingManager.
    var groupCode by remember { mutableStateOf(TrackingManager.groupCode) }
    // A cancelled pick gives a null uri and keeps the previous chime.
    val chimePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) TrackingManager.customChimeUri = uri.toString()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SettingSwitch("Tracking", TrackingManager.isTrackingEnabled) { TrackingManager.isTrackingEnabled = it }
        SettingSwitch("Record my track", TrackingManager.isLogging) { TrackingManager.isLogging = it }
        SettingSwitch("Show my recorded track", TrackingManager.showRecordedTrack) { TrackingManager.showRecordedTrack = it }
        SettingSwitch("Show other walkers", TrackingManager.showOtherParticipants) { TrackingManager.showOtherParticipants = it }
        SettingSwitch("Voice prompts", TrackingManager.voicePromptsEnabled) { TrackingManager.voicePromptsEnabled = it }
        // Offered only when this device's id equals the configured admin id.
        if (TrackingManager.deviceId == BuildConfig.ADMIN_DEVICE_ID) {
            SettingSwitch("Test mode", TrackingManager.testModeEnabled) { TrackingManager.testModeEnabled = it }
        }
        OutlinedTextField(value = groupCode, onValueChange = { groupCode = it }, label = { Text("Group code") }, singleLine = true)
        // Commits the draft, then asks the service to send a ping at once.
        Button(onClick = {
            TrackingManager.groupCode = groupCode
            sendServiceCommand(context, "SEND_PING")
        }) { Text("Save group code") }
        // Clears the saved track through TrackingManager, using the context for file access.
        Button(onClick = { TrackingManager.clearPersistedPoints(context) }) { Text("Clear recorded track") }
        // Limits the picker to audio MIME types.
        Button(onClick = { chimePicker.launch("audio/*") }) { Text("Choose chime sound") }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the toggle target, with the Switch role, and the Switch itself gets a null
    // handler. A tap anywhere on the row flips the setting once, and accessibility services see a
    // single control.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
