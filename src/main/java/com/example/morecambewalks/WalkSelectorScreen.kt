/*
 * Lists the walks the tracker server offers and loads the one that is tapped. The list is fetched
 * once when the screen opens and filled in when the reply arrives. A tap fetches that walk's
 * waypoints and features, swaps them into TrackingManager as the current walk, and calls
 * onWalkLoaded, which the app uses to return to the map. Each failure shows a toast instead.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

/**
 * Maps server icon names to drawables. A name not listed here makes getValue throw, so the whole
 * walk fails to load.
 */
private val featureIcons = mapOf("start" to R.drawable.start, "cheq" to R.drawable.cheq, "bus" to R.drawable.bus, "view" to R.drawable.view)

@Composable
fun WalkSelectorScreen(scope: CoroutineScope, onWalkLoaded: () -> Unit) {
    val context = LocalContext.current
    val walks = remember { mutableStateListOf<WalkRouteSummary>() }
    // Fetches once each time the screen enters composition; the reply arrives on the main thread
    // through scope.
    LaunchedEffect(Unit) {
        TrackerApi.fetch(scope, "get_walks") { body ->
            try {
                // Every row is parsed before addAll, so one bad row or a null body adds nothing
                // and shows the toast.
                walks.addAll(JSONArray(body).objects().map {
                    WalkRouteSummary(it.getInt("id"), it.getString("name"), it.getDouble("distance").toFloat())
                })
            } catch (e: Exception) {
                Toast.makeText(context, "Could not load the walks", Toast.LENGTH_SHORT).show()
            }
        }
    }
    LazyColumn {
        items(walks) { walk ->
            ListItem(
                headlineContent = { Text(walk.name) },
                supportingContent = { Text(String.format(Locale.UK, "%.1f miles", walk.distance)) },
                modifier = Modifier.clickable { loadWalk(context, scope, walk, onWalkLoaded) }
            )
        }
    }
}

/**
 * Fetches the walk's route and features and makes it the current walk; a failed fetch leaves the
 * current walk as it is.
 */
private fun loadWalk(context: Context, scope: CoroutineScope, walk: WalkRouteSummary, onLoaded: () -> Unit) {
    TrackerApi.fetch(scope, "get_walk", "walk_id" to walk.id.toString()) { body ->
        try {
            val json = JSONObject(body)
            val points = json.getJSONArray("points").objects().map {
                // optString gives an empty note when the key is missing, and such waypoints are
                // not tappable on the map.
                RoutePoint(GeoPoint(it.getDouble("latitude"), it.getDouble("longitude")), it.optString("note"))
            }
            val features = json.getJSONArray("features").objects().map {
                FeaturePoint(GeoPoint(it.getDouble("latitude"), it.getDouble("longitude")), featureIcons.getValue(it.getString("icon")))
            }
            // Reached only after everything has parsed. Resetting before the adds keeps the old
            // walk's points from mixing with the new ones.
            TrackingManager.resetCurrentWalk()
            TrackingManager.loadedRoutePoints.addAll(points)
            TrackingManager.loadedFeatures.addAll(features)
            TrackingManager.currentWalkName = walk.name
            TrackingManager.totalDistance = walk.distance.toDouble()
            // A new walk starts with its whole distance still to go.
            TrackingManager.remainingDistance = TrackingManager.totalDistance
            onLoaded()
        } catch (e: Exception) {
            Toast.makeText(context, "Could not load ${walk.name}", Toast.LENGTH_SHORT).show()
        }
    }
}
