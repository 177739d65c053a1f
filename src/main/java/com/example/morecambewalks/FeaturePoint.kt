package com.example.morecambewalks

import org.osmdroid.util.GeoPoint

/**
 * A feature of the loaded walk, shown on the map with its drawable (R.drawable.start, cheq, bus or view).
 */
data class FeaturePoint(val geoPoint: GeoPoint, val iconRes: Int)
