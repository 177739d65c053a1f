/*
 * Builds requests to the tracker server and runs them on OkHttp's own threads. call only queues a
 * request and leaves the reply to the given Callback. fetch wraps call: it reads the body and
 * hands the text, or null, back through a coroutine scope, which the callers give as a main-thread
 * scope. objects turns a JSON array into its object elements for the parsing code.
 */
package com.example.morecambewalks

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's calls to the tracker server: a GET of TrackingManager.serverUrl with the call's name
 * and its parameters in the query, as LocationService sends its pings.
 */
object TrackerApi {
    private val client = OkHttpClient()

    fun call(call: String, vararg params: Pair<String, String>, callback: Callback) {
        // The builder URL-encodes each query parameter, so call("get_walk", "walk_id" to "7")
        // requests the server URL with call=get_walk&walk_id=7. A malformed serverUrl throws here,
        // before anything is sent.
        val url = TrackingManager.serverUrl.toHttpUrl().newBuilder().addQueryParameter("call", call)
        params.forEach { (name, value) -> url.addQueryParameter(name, value) }
        // enqueue returns at once; the callback runs later on an OkHttp thread.
        client.newCall(Request.Builder().url(url.build()).build()).enqueue(callback)
    }

    /**
     * Hands the reply's body to onReply in scope, or null when the call failed or the server
     * answered with an error.
     */
    fun fetch(scope: CoroutineScope, call: String, vararg params: Pair<String, String>, onReply: (String?) -> Unit) {
        call(call, *params, callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                scope.launch { onReply(null) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response. A non-2xx status gives null, the same as a network
                // failure.
                val body = response.use { if (it.isSuccessful) it.body?.string() else null }
                scope.launch { onReply(body) }
            }
        })
    }
}

/**
 * Throws JSONException if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
