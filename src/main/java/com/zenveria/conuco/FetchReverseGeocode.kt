/*
 * Builds an Open-Meteo reverse-geocoding URL from the coordinates and the current app language,
 * and returns Weather.http's nullable result.
 */
package com.zenveria.conuco

private suspend fun fetchReverseGeocode(
    lat: Double,
    lng: Double,
    activity: MainActivity,
): String? {
    return Weather.http(
        "https://geocoding-api.open-meteo.com/v1/reverse?latitude=$lat" +
            "&longitude=$lng&language=${activity.appState.lang}",
    )
}
