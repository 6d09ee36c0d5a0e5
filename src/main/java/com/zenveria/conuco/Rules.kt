/*
 * Turns a forecast JSON with hourly and daily arrays into a field-work summary: workable time
 * windows, current blockers, irrigation need, disease pressure, and heat and storm flags. It also
 * ranks likely crop problems from ticked symptoms and redacts dose amounts and banned pesticide
 * names from text. analyse finds the first hourly row at or after the current hour, then works
 * from the next 48 rows and the previous 24. Crop coefficients and watch lists come from
 * Crops.get. No state is kept between calls.
 */
package com.zenveria.conuco

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Deterministic farm rules engine.
 *
 * Same forecast + same inputs ⇒ same timing answer.
 */
object Rules {

    data class Window(val start: String, val end: String, val hours: Int)
    data class Now(val temp: Double, val rh: Int, val wind: Double, val prob: Int)
    data class Blocker(val code: String, val value: Double = 0.0, val limit: Double = 0.0)
    data class Day(val date: String, val tmax: Double, val tmin: Double,
                   val rain: Double, val prob: Int, val code: Int)

    data class Analysis(
        val now: Now?,
        val windows: List<Window>,
        val blockers: List<Blocker>,
        val okNow: Boolean,
        val cropUse: Double,
        val rainEff: Double,
        val deficit: Double,
        val irrigation: String,        // skip | light | irrigate
        val wetHours: Int,
        val disease: String,           // low | medium | high
        val heatMax: Double?,
        val heatDays: Int,
        val stormDate: String?,
        val stormMm: Double,
        val days: List<Day>,
        val fetchedAt: Long
    )

    /**
     * Rounds to one decimal place, e.g. 3.16 → 31.6 → 32 → 3.2.
     */
    private fun r1(x: Double) = (x * 10).roundToInt() / 10.0

    /** @param wx Open-Meteo forecast JSON (with optional "_fetchedAt"). */
    fun analyse(
        wx: JSONObject,
        crops: List<String>,
        maxWind: Double,
        now: LocalDateTime = LocalDateTime.now()
    ): Analysis? {
        // Returns null when there is no hourly object or no hours; getJSONArray throws if "time"
        // is missing.
        val hourly = wx.optJSONObject("hourly") ?: return null
        val times = hourly.getJSONArray("time")
        if (times.length() == 0) return null

        // Truncates now to the hour, so 14:37 becomes the 14:00 key; ISO strings of the same
        // format sort chronologically, so compareTo works.
        val hhStr = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:00"))
        // If every forecast hour is earlier than now, start falls back to 0 and the forecast is
        // read from its beginning.
        val start = (0 until times.length()).firstOrNull { times.getString(it).compareTo(hhStr) >= 0 } ?: 0

        fun arr(key: String) = hourly.optJSONArray(key)

        // all hourly rows (local, naive ISO strings)
        data class H(val t: String, val hour: Int, val temp: Double, val rh: Double,
                     val rain: Double, val prob: Int, val wind: Double)
        // The hour is parsed from characters 11–13 of each time string; missing arrays or values
        // become 0.
        val h48 = (0 until times.length()).map { i ->
            val t = times.getString(i)
            H(
                t, t.substring(11, 13).toInt(),
                arr("temperature_2m")?.optDouble(i, 0.0) ?: 0.0,
                arr("relative_humidity_2m")?.optDouble(i, 0.0) ?: 0.0,
                arr("precipitation")?.optDouble(i, 0.0) ?: 0.0,
                arr("precipitation_probability")?.optInt(i, 0) ?: 0,
                arr("wind_speed_10m")?.optDouble(i, 0.0) ?: 0.0
            )
        }
        // At most 48 rows ahead; prev24 holds fewer than 24 rows when start is near the beginning.
        val next48 = h48.drop(start).take(48)
        val prev24 = h48.subList(maxOf(0, start - 24), start)

        // an hour is workable if it and the following six hours stay calm and dry
        fun ok(i: Int): Boolean {
            val h = next48[i]
            val t = h.temp; val wind = h.wind; val rh = h.rh
            // The six hours include hour i itself, and near the end of next48 fewer than six
            // remain, so late hours are judged on less data.
            val next6 = next48.drop(i).take(6)
            val next6mm = next6.sumOf { it.rain }
            val prob = next6.maxOfOrNull { it.prob } ?: 0
            val daylight = h.hour in 6..18
            return daylight && wind <= maxWind && t in 10.0..30.0 && rh < 92 &&
                next6mm < 0.3 && prob < 40
        }

        // windows
        val windows = mutableListOf<Window>()
        // Run scan: s is the first ok time, e the last ok time, len the run length; runs shorter
        // than two hours are dropped.
        var s: String? = null; var e = ""; var len = 0
        for (idx in next48.indices) {
            if (ok(idx)) {
                if (s == null) { s = next48[idx].t; len = 0 }
                e = next48[idx].t; len++
            } else {
                // An ok run from 08:00 to 11:00 gives Window(08:00, 11:00, 4); e is the start of
                // the last ok hour.
                if (s != null && len >= 2) windows.add(Window(s, e, len))
                s = null
            }
        }
        // Closes a run that lasts to the end of next48.
        if (s != null && len >= 2) windows.add(Window(s, e, len))

        // blockers (current hour)
        val cur = next48.firstOrNull()
        val blockers = mutableListOf<Blocker>()
        if (cur != null) {
            // Blockers look only at the current row, except rain, which sums the next six hours.
            if (cur.wind > maxWind) blockers.add(Blocker("wind", r1(cur.wind), maxWind))
            val rain6 = next48.take(6).sumOf { it.rain }
            if (rain6 >= 0.3) blockers.add(Blocker("rain", r1(rain6)))
            if (cur.temp > 30) blockers.add(Blocker("heat", r1(cur.temp)))
            if (cur.hour < 6 || cur.hour > 18) blockers.add(Blocker("dark"))
        }

        // forecast (daily) + crop-linked irrigation
        val daily = wx.optJSONObject("daily")
        val dt = daily?.optJSONArray("time")
        // Empty when the daily object or its time array is missing.
        val days = if (daily == null || dt == null) emptyList() else (0 until dt.length()).map { i ->
            Day(
                dt.getString(i),
                daily.optJSONArray("temperature_2m_max")?.optDouble(i, 0.0) ?: 0.0,
                daily.optJSONArray("temperature_2m_min")?.optDouble(i, 0.0) ?: 0.0,
                daily.optJSONArray("precipitation_sum")?.optDouble(i, 0.0) ?: 0.0,
                daily.optJSONArray("precipitation_probability_max")?.optInt(i, 0) ?: 0,
                daily.optJSONArray("weather_code")?.optInt(i, 0) ?: 0
            )
        }

        val et0 = daily?.optJSONArray("et0_fao_evapotranspiration")
        // First day on or after today's date; -1 when none matches, coerced to 0.
        val todayIdx = days.indexOfFirst { it.date >= hhStr.substring(0, 10) }
            .coerceAtLeast(0)
        val week = days.drop(todayIdx).take(5)
        // The highest kc among the selected crops drives water use; 1.0 with no crops.
        val kc = if (crops.isEmpty()) 1.0 else crops.maxOf { Crops.get(it).kc }
        // Sums up to three days of et0 from today, times kc: 4 + 5 + 3 = 12 mm at kc 1.1 gives
        // 13.2.
        val cropUse = (todayIdx until minOf(todayIdx + 3, days.size)).sumOf {
            (et0?.optDouble(it, 0.0) ?: 0.0)
        } * kc
        val cropUseR = r1(cropUse)
        // Counts 80% of the rain over the first three days: 10 mm gives 8.0, so the deficit is
        // 5.2, which maps to "light" (over 5, up to 12).
        val rainEff = r1(week.take(3).sumOf { it.rain } * 0.8)
        val deficit = r1(cropUseR - rainEff)

        // Humid, mild hours in the past 24 and next 48 rows, at most 72 in all; 14 or more means
        // high disease pressure, 6 or more medium.
        val wetPrev = prev24.count { it.rh >= 90 && it.temp in 15.0..30.0 }
        val wetNext = next48.count { it.rh >= 90 && it.temp in 15.0..30.0 }
        val wetHours = wetPrev + wetNext

        // Days at or above 35 °C in the five-day week; their count and the highest tmax are
        // reported.
        val heatMax = week.filter { it.tmax >= 35.0 }
        // Only the first day with 30 mm or more is reported.
        val storm = week.firstOrNull { it.rain >= 30.0 }

        // Only the first three windows are returned; fetchedAt uses the current clock if
        // "_fetchedAt" is absent.
        return Analysis(
            now = cur?.let { Now(r1(it.temp), it.rh.roundToInt(), r1(it.wind), it.prob) },
            windows = windows.take(3),
            blockers = blockers,
            // The current hour passes the same rules as a window hour; blockers name only some.
            okNow = cur != null && ok(0),
            cropUse = cropUseR,
            rainEff = rainEff,
            deficit = deficit,
            irrigation = when { deficit > 12 -> "irrigate"; deficit > 5 -> "light"; else -> "skip" },
            wetHours = wetHours,
            disease = when { wetHours >= 14 -> "high"; wetHours >= 6 -> "medium"; else -> "low" },
            heatMax = heatMax.maxOfOrNull { it.tmax }?.let { r1(it) },
            heatDays = heatMax.size,
            stormDate = storm?.date,
            stormMm = storm?.let { r1(it.rain) } ?: 0.0,
            days = week,
            fetchedAt = wx.optLong("_fetchedAt", System.currentTimeMillis())
        )
    }

    // ---------------- Symptom guide ----------------

    /** symptom code → candidate problem codes, in order of weight. */
    private val HINTS = mapOf(
        "yellow" to listOf("nutrient", "water_stress", "mosaic_virus"),
        "spots" to listOf("early_blight", "anthracnose", "angular_leaf_spot", "bacterial_spot", "brown_spot"),
        "powder" to listOf("powdery_mildew", "rust", "coffee_rust"),
        "streaks" to listOf("black_sigatoka", "blast"),
        "wilt" to listOf("fusarium_wilt", "wilt", "water_stress", "root_rot"),
        "holes" to listOf("fall_armyworm", "leaf_miner", "pod_borer"),
        "curl" to listOf("leaf_curl", "whitefly", "mites", "thrips"),
        "mosaic" to listOf("mosaic_virus", "golden_mosaic"),
        "rot" to listOf("late_blight", "black_pod", "heart_rot", "root_rot", "monilia"),
        "insects" to listOf("whitefly", "thrips", "mites", "fall_armyworm", "weevil", "berry_borer")
    )

    /**
     * Same codes and order as the HINTS keys.
     */
    val SYMPTOMS = listOf("yellow", "spots", "powder", "streaks", "wilt",
        "holes", "curl", "mosaic", "rot", "insects")

    /**
     * Each ticked symptom adds 3, 2, then 1 for every later position in its list, plus 3 if the
     * crop's watch list names the problem. Ticking "wilt" and "rot" gives root_rot 1 + 1 = 2.
     * Unknown symptom codes add nothing.
     */
    fun symptomGuide(crop: String, ticked: Set<String>): List<String> {
        val watch = Crops.get(crop).watch.toSet()
        val score = mutableMapOf<String, Int>()
        for (sym in ticked) {
            HINTS[sym]?.forEachIndexed { i, p ->
                score[p] = (score[p] ?: 0) + (3 - minOf(i, 2)) + if (p in watch) 3 else 0
            }
        }
        // A stable sort, so tied scores keep the order in which problems were first scored.
        return score.entries.sortedByDescending { it.value }.take(3).map { it.key }
    }

    // ---------------- Post-processor ----------------

    private val DOSE = Regex(
        """\b\d+(?:[.,]\d+)?\s*(?:ml|mL|cc|cm3|g|gr|gramos?|grams?|kg|l|lt|litros?|liters?|litres?|oz|onzas?|cucharad[ao]s?|tbsp|tsp|spoons?)\b\s*(?:/|por|per|en|in|de|of|each|cada)\s*[\wáéíóú]+""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches whole words only, ignoring case.
     */
    private val BANNED = Regex(
        """\b(paraquat|endosulf[aá]n|metamidof[oó]s|methamidophos|carbofur[aá]n|monocrotof[oó]s|monocrotophos|aldicarb|DDT|lindan[oe])\b""",
        RegexOption.IGNORE_CASE
    )

    /** Redact dosages + banned products from text. */
    fun safe(text: String, lang: String): Pair<String, Boolean> {
        // Set inside either replacement lambda, so it is true when any dose or banned name was
        // replaced.
        var flagged = false
        // A whole phrase such as "5 ml por litro" is replaced: number, unit, connector and one
        // following word. "es" gets Spanish text; any other lang gets English.
        var out = DOSE.replace(text) { flagged = true; if (lang == "es") "(dosis: siga la etiqueta)" else "(dose: follow the label)" }
        // Runs on the already dose-redacted text.
        out = BANNED.replace(out) { flagged = true; if (lang == "es") "[producto prohibido]" else "[banned product]" }
        return out to flagged
    }
}
