/*
 * Starts the app by loading osmdroid settings from private preferences and then setting
 * MorecambeWalksApp as the Compose content.
 */
package com.example.morecambewalks

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid configuration
        Configuration.getInstance().load(
            applicationContext,
            getSharedPreferences("osmdroid", Context.MODE_PRIVATE)
        )
        // The osmdroid configuration is loaded before setContent, so its settings are in place
        // before any composition starts.
        enableEdgeToEdge()
        setContent {
            MorecambeWalksApp()
        }
    }
}
