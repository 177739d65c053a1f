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
    private val context: Context,
    private val isSubmitting: MutableState<Boolean>,
    private val onRegistered: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // OkHttp calls back on its own worker thread, so UI updates go through scope.
        scope.launch {
            isSubmitting.value = false
            Toast.makeText(context, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is read here on the OkHttp callback thread before
        // handing off to the coroutine.
        val resBody = response.body?.string()
        scope.launch {
            isSubmitting.value = false
            if (response.isSuccessful && resBody != null) {
                val finalName = JSONObject(resBody).getString("registered_name")
                TrackingManager.userName = finalName
                context.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).edit().putString("user_name", finalName).apply()
                Toast.makeText(context, "Registered successfully as $finalName", Toast.LENGTH_LONG).show()
                onRegistered()
            } else {
                // A null body parses as "{}", so a missing body, non-JSON text or absent "error"
                // key all fall back to the HTTP status message.
                val errorMsg = try { JSONObject(resBody ?: "{}").getString("error") } catch(_: Exception) { response.message }
                Toast.makeText(context, "Failed: $errorMsg", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
