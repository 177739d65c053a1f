/*
 * Shows the logo, a name field and a Register button, which sends the device id and the typed name
 * to the tracker server. The reply goes to RegistrationFormCallback, which is given the submitting
 * flag and the caller's onRegistered action. MorecambeWalksApp's onRegistered action turns
 * tracking on and opens the map.
 */
package com.example.morecambewalks

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun RegistrationScreen(scope: CoroutineScope, onRegistered: () -> Unit) {
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    // Plain state rather than a delegate, so it can be handed to the callback. While it is true
    // the button is disabled, which blocks a second register call.
    val isSubmitting = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.app_logo), contentDescription = "Morecambe Walks", Modifier.size(128.dp))
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Your name") }, singleLine = true)
        // The name is sent as typed, even when empty; this screen does no checking.
        Button(enabled = !isSubmitting.value, onClick = {
            isSubmitting.value = true
            TrackerApi.call(
                "register", "device_id" to TrackingManager.deviceId, "user_name" to name,
                callback = RegistrationFormCallback(scope, context, isSubmitting, onRegistered)
            )
        }) {
            Text("Register")
        }
    }
}
