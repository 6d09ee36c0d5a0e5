package com.zenveria.conuco

/**
 * The farmer's profile; areaUnit is a key of Crops.AREA_UNITS.
 */
data class Profile(
    val name: String, val lang: String, val country: String, val place: String,
    val lat: Double, val lng: Double, val crops: List<String>, val areaUnit: String,
    val shareOutbreaks: Boolean,
)
