package com.example.morecambewalks

import org.osmdroid.util.GeoPoint

/**
 * Another walker of the group, as the tracker server last saw them (lastSeen in epoch milliseconds).
 */
data class OtherParticipant(val name: String, val geoPoint: GeoPoint, val lastSeen: Long)
