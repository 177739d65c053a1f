/*
 * Enumerates the four screens the app can show, one value each.
 */
package com.example.morecambewalks

enum class AppScreen {
    Map,
    WalkSelector,
    PrivacySettings,
    Registration
}
