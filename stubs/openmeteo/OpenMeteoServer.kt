// Stand-in for the Open-Meteo forecast and geocoding APIs (no network here): a small working
// replacement server on 127.0.0.1 that answers /v1/forecast, /v1/search and /v1/reverse with JSON
// in the shape of the real API. Weather is computed from the point and the clock (the same point
// and hour always give the same values); places come from places.csv on the class path.
// JSON is written by hand so the server needs no Android classes and also runs on a plain JVM.
package openmeteo

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object OpenMeteoServer {
    data class Place(val name: String, val admin1: String, val countryCode: String, val lat: Double, val lng: Double)

    /** The places of places.csv, in file order. */
    val places: List<Place> by lazy { loadPlaces() }

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var baseUrl: String? = null

    /** Starts the server once and returns its base URL, e.g. "http://127.0.0.1:41234". */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "openmeteo-http").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = pool
        s.createContext("/") { ex -> handle(ex) }
        // The dispatcher thread inherits daemon status from the thread that starts it, so start it
        // from a daemon thread: a running server then never keeps the JVM from exiting.
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        server = s
        executor = pool
        return "http://127.0.0.1:${s.address.port}".also { baseUrl = it }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        baseUrl = null
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        try {
            val (code, body) = try {
                val q = query(ex.requestURI.rawQuery)
                when (ex.requestURI.path) {
                    "/v1/forecast" -> forecast(q)
                    "/v1/search" -> 200 to search(q)
                    "/v1/reverse" -> reverse(q)
                    else -> 404 to errorJson("Not Found")
                }
            } catch (e: IllegalArgumentException) { // bad %-escape or number
                400 to errorJson(e.message ?: "Bad request")
            } catch (e: Exception) {
                500 to errorJson(e.toString())
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }

    /** The error shape of the real API. */
    private fun errorJson(reason: String) = json(mapOf("error" to true, "reason" to reason))

    // ---- /v1/forecast ----------------------------------------------------------------------

    /** One hour of weather at a point; values already rounded as the API sends them. */
    private class Hour(
        val date: LocalDate, val hour: Int, val temp: Double, val rh: Int,
        val rain: Double, val prob: Int, val wind: Double, val et0: Double
    )

    private val HOURLY: Map<String, (Hour) -> Any> = mapOf(
        "temperature_2m" to { h -> h.temp },
        "relative_humidity_2m" to { h -> h.rh },
        "precipitation" to { h -> h.rain },
        "precipitation_probability" to { h -> h.prob },
        "wind_speed_10m" to { h -> h.wind },
        "et0_fao_evapotranspiration" to { h -> h.et0 }
    )

    /** Daily series, each aggregated from the 24 hourly values of its day. */
    private val DAILY: Map<String, (List<Hour>) -> Any> = mapOf(
        "temperature_2m_max" to { d -> d.maxOf { it.temp } },
        "temperature_2m_min" to { d -> d.minOf { it.temp } },
        "precipitation_sum" to { d -> r1(d.sumOf { it.rain }) },
        "precipitation_probability_max" to { d -> d.maxOf { it.prob } },
        "et0_fao_evapotranspiration" to { d -> r2(d.sumOf { it.et0 }) },
        "wind_speed_10m_max" to { d -> d.maxOf { it.wind } },
        "weather_code" to { d -> weatherCode(d) }
    )

    private fun forecast(q: Map<String, String>): Pair<Int, String> {
        val lat = q["latitude"]?.toDoubleOrNull()
        val lng = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lng == null || abs(lat) > 90 || abs(lng) > 180) {
            return 400 to errorJson("Parameters 'latitude' and 'longitude' must be valid coordinates")
        }
        val pastDays = (q["past_days"]?.toIntOrNull() ?: 0).coerceIn(0, 92)
        val forecastDays = (q["forecast_days"]?.toIntOrNull() ?: 7).coerceIn(0, 16)
        // timezone=auto: local time is the JVM's zone, the same one LocalDateTime.now() uses.
        val zone = ZoneId.systemDefault()
        val first = LocalDate.now(zone).minusDays(pastDays.toLong())
        val dates = (0 until pastDays + forecastDays).map { first.plusDays(it.toLong()) }
        val days = dates.map { d -> (0 until 24).map { h -> weather(lat, lng, d, h) } }

        val hourlyNames = q["hourly"].orEmpty().split(',').filter { it in HOURLY }.distinct()
        val dailyNames = q["daily"].orEmpty().split(',').filter { it in DAILY }.distinct()
        val hours = days.flatten()
        val hourly = linkedMapOf<String, Any>("time" to hours.map { "${it.date}T${it.hour.toString().padStart(2, '0')}:00" })
        hourlyNames.forEach { n -> hourly[n] = hours.map(HOURLY.getValue(n)) }
        val daily = linkedMapOf<String, Any>("time" to dates.map { it.toString() })
        dailyNames.forEach { n -> daily[n] = days.map(DAILY.getValue(n)) }

        val out = linkedMapOf<String, Any>(
            "latitude" to lat,
            "longitude" to lng,
            "generationtime_ms" to 0.1,
            "utc_offset_seconds" to zone.rules.getOffset(Instant.now()).totalSeconds,
            "timezone" to zone.id
        )
        if (hourlyNames.isNotEmpty()) {
            out["hourly_units"] = (listOf("time") + hourlyNames).associateWith(::unitOf)
            out["hourly"] = hourly
        }
        if (dailyNames.isNotEmpty()) {
            out["daily_units"] = (listOf("time") + dailyNames).associateWith(::unitOf)
            out["daily"] = daily
        }
        return 200 to json(out)
    }

    private fun unitOf(name: String) = when {
        name == "time" -> "iso8601"
        name == "weather_code" -> "wmo code"
        name.startsWith("temperature") -> "°C"
        name.startsWith("relative_humidity") || name.startsWith("precipitation_probability") -> "%"
        name.startsWith("wind_speed") -> "km/h"
        else -> "mm"
    }

    /** The weather at (lat, lng) on date at hour h (local). */
    private fun weather(lat: Double, lng: Double, date: LocalDate, h: Int): Hour {
        // A number in [0, 1) fixed for this point, this day and what it is for.
        fun u(what: String) = hash01("$lat,$lng,$date,$what")

        // Temperature: minimum at 06:00, maximum at 15:00. Warmer towards the equator; each place
        // and each day shifted a little.
        val base = 25.5 - 0.45 * (abs(lat) - 18.0) + (hash01("$lat,$lng") - 0.5) * 3 + (u("t") - 0.5) * 4
        val amp = 3.5 + 2 * u("amp")
        val phase = if (h in 6..15) (1 - cos(PI * (h - 6) / 9)) / 2 else (1 + cos(PI * ((h + 9) % 24) / 15)) / 2
        val temp = base - amp + 2 * amp * phase

        // Rain: dry on ~45% of days, else an afternoon shower of 2-4 hours starting at 13-16h:
        // light, moderate or (on ~8% of days) a heavy storm of 20-60 mm.
        val r = u("rain")
        val (mmPerHour, len) = when {
            r < 0.45 -> 0.0 to 0
            r < 0.75 -> 0.8 to 2
            r < 0.92 -> 3.5 to 3
            else -> 11.0 to 4
        }
        val rainStart = 13 + (u("start") * 4).toInt()
        val raining = h in rainStart until rainStart + len
        val rain = if (raining) mmPerHour * (0.5 + u("mm$h")) else 0.0
        val nearRain = len > 0 && h in rainStart - 3 until rainStart + len + 2
        val prob = when {
            raining -> 55 + (r * 40).toInt()
            nearRain -> 30 + (u("p$h") * 20).toInt()
            else -> (u("p$h") * (if (len > 0) 25 else 15)).toInt()
        }

        // Humidity follows temperature the other way: high at night (>= 90 on damper nights).
        val damp = (u("rh") - 0.6) * 15
        var rh = 96 - 36 * phase + damp
        if (raining) rh = max(rh, 93.0)

        // Wind: calmest near 02:00, strongest near 14:00, stronger on some days and in showers.
        val diurnal = 0.5 - 0.5 * cos(2 * PI * (h - 2) / 24)
        val wind = (4 + 10 * u("wind")) * (0.6 + 0.9 * diurnal) + 2 * u("w$h") + (if (raining) 6 else 0)

        // Reference evapotranspiration: only in daylight, peaking at noon, less under rain.
        val sun = if (h in 6..18) sin(PI * (h - 6) / 12) else 0.0
        val et0 = sun * (0.35 + 0.3 * u("et0")) * (if (raining) 0.3 else 1.0)

        return Hour(date, h, r1(temp), rh.coerceIn(35.0, 100.0).roundToInt(),
            r1(rain), prob, r1(wind), r2(et0))
    }

    /** WMO code from the day's rain: 95 storm, 65/63/61 rain, else 3/2/0 by how damp the day was. */
    private fun weatherCode(day: List<Hour>): Int {
        val mm = day.sumOf { it.rain }
        val rh = day.map { it.rh }.average()
        return when {
            mm >= 20 -> 95
            mm >= 8 -> 65
            mm >= 2 -> 63
            mm > 0 -> 61
            rh > 82 -> 3
            rh > 77 -> 2
            else -> 0
        }
    }

    /** splitmix64 over the key's hash: a well-spread number in [0, 1), the same on every JVM. */
    private fun hash01(key: String): Double {
        var x = key.hashCode().toLong() * -7046029254386353131L
        x = (x xor (x ushr 30)) * -4658895280553007687L
        x = (x xor (x ushr 27)) * -7723592293110705685L
        x = x xor (x ushr 31)
        return (x ushr 11) * (1.0 / (1L shl 53))
    }

    private fun r1(x: Double) = (x * 10).roundToInt() / 10.0
    // et0 is hourly tenths of a millimetre or less, so it keeps two decimals as the real API does.
    private fun r2(x: Double) = (x * 100).roundToInt() / 100.0

    // ---- /v1/search and /v1/reverse --------------------------------------------------------

    private fun search(q: Map<String, String>): String {
        val name = fold(q["name"].orEmpty().trim())
        val count = (q["count"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        // Like the real API, fewer than two characters match nothing. Names starting with the
        // query come first.
        val found = if (name.length < 2) emptyList() else places
            .filter { name in fold(it.name) }
            .sortedBy { if (fold(it.name).startsWith(name)) 0 else 1 }
            .take(count)
        // With no match the real API leaves out "results" altogether.
        return if (found.isEmpty()) json(mapOf("generationtime_ms" to 0.1))
        else json(mapOf("results" to found.map(::placeJson), "generationtime_ms" to 0.1))
    }

    private fun reverse(q: Map<String, String>): Pair<Int, String> {
        val lat = q["latitude"]?.toDoubleOrNull()
        val lng = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lng == null) {
            return 400 to errorJson("Parameters 'latitude' and 'longitude' are required")
        }
        val nearest = places.minBy { distanceKm(lat, lng, it.lat, it.lng) }
        return 200 to json(mapOf("results" to listOf(placeJson(nearest)), "generationtime_ms" to 0.1))
    }

    private fun placeJson(p: Place) = linkedMapOf(
        "name" to p.name, "admin1" to p.admin1, "country_code" to p.countryCode,
        "latitude" to p.lat, "longitude" to p.lng
    )

    /** Lower case without accents: "Higüey" -> "higuey". */
    private fun fold(s: String) =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    /** Great-circle distance (haversine). */
    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun loadPlaces(): List<Place> {
        val stream = OpenMeteoServer::class.java.getResourceAsStream("/openmeteo/places.csv")
            ?: error("/openmeteo/places.csv is not on the class path")
        return stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.drop(1).filter { it.isNotBlank() }.map { line ->
                val f = line.split(',').map { it.trim() }
                Place(f[0], f[1], f[2], f[3].toDouble(), f[4].toDouble())
            }.toList()
        }
    }

    // ---- JSON ------------------------------------------------------------------------------

    /** Maps, lists, strings, numbers, booleans and null as JSON text. */
    private fun json(v: Any?): String = when (v) {
        null -> "null"
        is String -> buildString {
            append('"')
            for (c in v) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> append(c)
            }
            append('"')
        }
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { json(it) }
        else -> v.toString()
    }
}

/** Runs the server alone: prints its URL and serves until the process is killed. */
fun main() {
    println(OpenMeteoServer.start())
    Thread.currentThread().join()
}
