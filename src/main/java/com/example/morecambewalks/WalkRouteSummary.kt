/*
 * Holds a walk's id, name and distance as an immutable value.
 */
package com.example.morecambewalks

data class WalkRouteSummary(val id: Int, val name: String, val distance: Float)
