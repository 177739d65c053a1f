/*
 * Handles the OkHttp replies to two registration requests: a check of whether the user is already
 * registered, and a form submission. Both classes do their work inside a supplied coroutine scope.
 * On success, both copy the server's name into TrackingManager.userName and into the "user_name"
 * entry of the "morecambe_prefs" preferences. Each sets its MutableState busy flag to false once a
 * reply is handled. The check callback picks the next screen and toggles tracking, while the form
 * callback reports by Toast and calls onRegistered on success.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class RegistrationCallback(
    private val scope: CoroutineScope,
    private val isCheckingRegistration: MutableState<Boolean>,
    private val currentScreen: MutableState<AppScreen>,
    private val context: Context
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        scope.launch {
            isCheckingRegistration.value = false
            currentScreen.value = AppScreen.Registration
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read before launching because response.close() below may run before the
        // coroutine starts.
        val responseBody = response.body?.string()
        scope.launch {
            // Only a successful reply with a body can reach the Map screen; every other path lands
            // on Registration.
            if (response.isSuccessful && responseBody != null) {
                try {
                    val json = JSONObject(responseBody)
                    val isRegistered = json.getBoolean("registered")
                    if (isRegistered) {
                        val name = json.getString("name")
                        TrackingManager.userName = name
                        context.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).edit().putString("user_name", name).apply()
                        Toast.makeText(context, "Welcome back, $name!", Toast.LENGTH_SHORT).show()
                        TrackingManager.isTrackingEnabled = true
                        currentScreen.value = AppScreen.Map
                    } else {
                        TrackingManager.isTrackingEnabled = false
                        currentScreen.value = AppScreen.Registration
                    }
                } catch (e: Exception) {
                    // A non-JSON body, or one missing the "registered" or "name" key, ends here on
                    // the Registration screen.
                    currentScreen.value = AppScreen.Registration
                }
            } else {
                currentScreen.value = AppScreen.Registration
            }
            // Each branch above reaches this line, so the checking flag is cleared whatever the
            // outcome.
            isCheckingRegistration.value = false
        }
        response.close()
    }
}

class RegistrationFormCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val isSubmitting: MutableState<Boolean>,
    private val onRegistered: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        scope.launch {
            isSubmitting.value = false
            Toast.makeText(context, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val resBody = response.body?.string()
        scope.launch {
            // The flag is cleared before branching, so both success and error end the submitting
            // state.
            isSubmitting.value = false
            if (response.isSuccessful && resBody != null) {
                val finalName = JSONObject(resBody).getString("registered_name")
                TrackingManager.userName = finalName
                context.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).edit().putString("user_name", finalName).apply()
                Toast.makeText(context, "Registered successfully as $finalName", Toast.LENGTH_LONG).show()
                onRegistered()
            } else {
                // The server's "error" field is preferred. A null body becomes "{}", which lacks
                // that field, so getString throws and the HTTP status message is shown instead.
                val errorMsg = try { JSONObject(resBody ?: "{}").getString("error") } catch(_: Exception) { response.message }
                Toast.makeText(context, "Failed: $errorMsg", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
