package com.example.morecambewalks

import org.osmdroid.util.GeoPoint

/**
 * A waypoint of the loaded walk; hasBeenAlerted is set once its note has been given.
 */
data class RoutePoint(val geoPoint: GeoPoint, val note: String, var hasBeenAlerted: Boolean = false)
