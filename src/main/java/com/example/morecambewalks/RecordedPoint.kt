package com.example.morecambewalks

/**
 * One point of the walker's recorded track.
 */
data class RecordedPoint(val latitude: Double, val longitude: Double, val altitude: Double, val accuracy: Float)
