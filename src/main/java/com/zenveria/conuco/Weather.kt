/*
 * Fetches forecasts and place lookups from Open-Meteo and caches each forecast as a JSON string in
 * SharedPreferences, keyed by coordinates rounded to two decimals. get serves a cached forecast
 * under an hour old unless forced. Otherwise it fetches, stamps _fetchedAt, stores the result, and
 * falls back to the stored copy when offline or on failure. search and reverse call the geocoding
 * endpoints, and every request goes through the companion http helper. coarse rounding is shared
 * by cache keys, forecast request coordinates and search results, so nearby points reuse one
 * entry.
 */
package com.zenveria.conuco

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.pow
import kotlin.math.roundToInt

/* Meteo: clima vía Open-Meteo (sin clave), con caché por punto con hora de búsqueda. */
class Weather(context: Context) {
    /**
     * Holds one forecast JSON per rounded point, written by get and read by cached.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("conuco_wx", Context.MODE_PRIVATE)

    /** JSON cacheado de un punto (para el diagrama aunque no haya red). */
    fun cached(lat: Double, lng: Double): JSONObject? {
        val s = prefs.getString(key(lat, lng), null) ?: return null
        // A corrupt stored string yields null instead of throwing, so get treats it as no cache.
        return try { JSONObject(s) } catch (_: Throwable) { null }
    }

    /** Clima del punto. Devuelve {json, from:"cache"|"network"|"offline-cache"} | null si no hay nada. */
    suspend fun get(lat: Double, lng: Double, online: Boolean, force: Boolean = false): Result? = withContext(Dispatchers.IO) {
        val cached = cached(lat, lng)
        // A missing _fetchedAt reads as 0, so the entry counts as stale; one fetched 30 minutes
        // ago gives 1,800,000 < 3,600,000 and is served.
        if (cached != null && !force && System.currentTimeMillis() - cached.optLong("_fetchedAt") < 3600_000L) {
            return@withContext Result(cached, "cache")
        }
        // Offline, a stale entry is still returned; with none stored the result is null.
        if (!online) return@withContext cached?.let { Result(it, "offline-cache") }
        val params = "latitude=${coarse(lat)}&longitude=${coarse(lng)}&timezone=auto&past_days=1&forecast_days=5" +
            "&wind_speed_unit=kmh" +
            "&hourly=temperature_2m,relative_humidity_2m,precipitation,precipitation_probability,wind_speed_10m,et0_fao_evapotranspiration" +
            "&daily=temperature_2m_max,temperature_2m_min,precipitation_sum,precipitation_probability_max,et0_fao_evapotranspiration,wind_speed_10m_max,weather_code"
        try {
            val json = JSONObject(http("https://api.open-meteo.com/v1/forecast?$params"))
            // The timestamp lives inside the stored JSON, so copies read back by cached carry
            // their own age.
            json.put("_fetchedAt", System.currentTimeMillis())
            prefs.edit().putString(key(lat, lng), json.toString()).apply()
            Result(json, "network")
        } catch (_: Exception) {
            // HTTP or parse failure falls back to the stale entry, or null if none exists.
            cached?.let { Result(it, "offline-cache") }
        }
    }

    data class Result(val json: JSONObject, val from: String)
    data class Place(val name: String, val admin: String, val country: String, val lat: Double, val lng: Double)

    /** Búsqueda de localidades. Devuelve [] si sin red/error. */
    suspend fun search(q: String, lang: String): List<Place> = withContext(Dispatchers.IO) {
        try {
            val url = "https://geocoding-api.open-meteo.com/v1/search?name=${URLEncoder.encode(q, "UTF-8")}" +
                "&count=6&language=${if (lang == "es") "es" else "en"}&format=json"
            // A response without a results array, as when nothing matches, gives an empty list.
            val arr = JSONObject(http(url)).optJSONArray("results") ?: return@withContext emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Coordinates are rounded like cache keys, so a picked place maps straight onto
                // its forecast entry.
                Place(o.optString("name"), o.optString("admin1"), o.optString("country_code"),
                    coarse(o.getDouble("latitude")), coarse(o.getDouble("longitude")))
            }
        } catch (_: Throwable) { emptyList() }
    }

    /** Nearest named place to a point, as the raw geocoding JSON (results[0]). */
    fun reverse(lat: Double, lng: Double, lang: String): String =
        http("https://geocoding-api.open-meteo.com/v1/reverse?latitude=$lat&longitude=$lng&language=$lang")

    private fun key(lat: Double, lng: Double) = "wx_${coarse(lat)}_${coarse(lng)}"

    companion object {
        /**
         * Multiplies, rounds to an integer and divides back: 18.4861 with d=2 gives 1848.61, then
         * 1849, then 18.49.
         */
        fun coarse(n: Double, d: Int = 2): Double {
            val p = 10.0.pow(d)
            return (n * p).roundToInt() / p
        }

        /**
         * Each call opens a fresh connection with 10 s connect and 15 s read timeouts.
         */
        fun http(url: String): String {
            // The system property conuco.openmeteo points every Open-Meteo request at another host.
            val c = URL(System.getProperty("conuco.openmeteo")?.let { url.replace(Regex("^https://[^/]+"), it) } ?: url).openConnection() as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 15_000; c.setRequestProperty("User-Agent", "Conuco-Android")
            // A non-2xx response throws here; callers catch it. The connection is closed either way.
            try { return c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
        }

        /**
         * Range checks run in order, so 2 is cloudy, 45 fog, 61 or 81 rain, 96 storm, and
         * uncovered codes such as 71 fall to cloudy.
         */
        fun sky(code: Int): String = when {
            code == 0 -> "clear"
            code <= 3 -> "cloudy"
            code <= 48 -> "fog"
            code <= 67 || code in 80..82 -> "rain"
            code >= 95 -> "storm"
            else -> "cloudy"
        }
    }
}
