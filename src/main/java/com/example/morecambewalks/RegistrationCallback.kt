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
    /**
     * A network failure is treated like an unregistered user.
     */
    override fun onFailure(call: Call, e: IOException) {
        scope.launch {
            isCheckingRegistration.value = false
            currentScreen.value = AppScreen.Registration
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Read the body here, before launch: the coroutine may run after the close below, and a
        // body can be read only once.
        val responseBody = response.body?.string()
        scope.launch {
            if (response.isSuccessful && responseBody != null) {
                try {
                    val json = JSONObject(responseBody)
                    val isRegistered = json.getBoolean("registered")
                    if (isRegistered) {
                        val name = json.getString("name")
                        TrackingManager.setUserName(name)
                        context.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).edit().putString("user_name", name).apply()
                        Toast.makeText(context, "Welcome back, $name!", Toast.LENGTH_SHORT).show()
                        TrackingManager.isTrackingEnabled = true
                        currentScreen.value = AppScreen.Map
                    } else {
                        TrackingManager.isTrackingEnabled = false
                        currentScreen.value = AppScreen.Registration
                    }
                } catch (e: Exception) {
                    currentScreen.value = AppScreen.Registration
                }
            } else {
                currentScreen.value = AppScreen.Registration
            }
            // Runs after every branch, so the checking flag clears whatever the outcome.
            isCheckingRegistration.value = false
        }
        response.close()
    }
}
