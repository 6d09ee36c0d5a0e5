/*
 * Builds each forecast from per-hour functions in wx and per-day lists in daily, passes it to
 * Rules.analyse with a wind limit of 15 and compares fields of the result.
 */
package com.zenveria.conuco

import com.zenveria.conuco.Rules.Blocker
import com.zenveria.conuco.Rules.Window
import com.zenveria.conuco.ui.windowText
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules.analyse on hand-made forecasts, seen from Tuesday 2024-05-07 08:00; and windowText. */
class RulesTest {
    private val now = LocalDateTime.of(2024, 5, 7, 8, 0)

    /** 72 hours from Monday 00:00, each series a function of the hour: calm, mild and dry unless told. */
    private fun wx(
        temp: (LocalDateTime) -> Double = { 22.0 }, rh: (LocalDateTime) -> Double = { 60.0 },
        rain: (LocalDateTime) -> Double = { 0.0 }, wind: (LocalDateTime) -> Double = { 5.0 },
        prob: (LocalDateTime) -> Double = { 10.0 }, without: Set<String> = emptySet(), daily: JSONObject? = null,
    ): JSONObject {
        // Hour 0 is now minus 32 h, Monday 00:00, and hour 71 is Wednesday 23:00, so windows can
        // only fall on Tuesday and Wednesday.
        val ts = (0L until 72L).map { now.minusHours(32 - it) }
        val h = JSONObject().put("time", JSONArray(ts.map { it.toString() }))
        mapOf("temperature_2m" to temp, "relative_humidity_2m" to rh, "precipitation" to rain,
            "precipitation_probability" to prob, "wind_speed_10m" to wind)
            .filterKeys { it !in without }.forEach { (k, f) -> h.put(k, JSONArray(ts.map(f))) }
        // With no daily argument, org.json's put with null leaves no daily key at all.
        return JSONObject().put("hourly", h).put("daily", daily)
    }

    /** Monday (yesterday, wet and hot) to Saturday; 5 mm et0 a day from Tuesday to Thursday. */
    private fun daily(rain3: List<Double>, fri: Double = 0.0) = JSONObject()
        .put("time", JSONArray((6..11).map { "2024-05-%02d".format(it) }))
        .put("et0_fao_evapotranspiration", JSONArray(listOf(40.0, 5.0, 5.0, 5.0, 40.0, 0.0)))
        .put("precipitation_sum", JSONArray(listOf(50.0) + rain3 + listOf(fri, 0.0)))
        .put("temperature_2m_max", JSONArray(listOf(40.0, 30.0, 30.0, 30.0, 30.0, 36.0)))

    private fun run(j: JSONObject, crops: List<String> = emptyList(), at: LocalDateTime = now) = Rules.analyse(j, crops, 15.0, at)!!
    /**
     * The hour count is inclusive: w(7, 8, 18) is 11 hours, and windowText prints its end as
     * 19:00, the end of the last hour.
     */
    private fun w(day: Int, from: Int, to: Int) = Window("2024-05-%02dT%02d:00".format(day, from), "2024-05-%02dT%02d:00".format(day, to), to - from + 1)
    private fun at(h: Int) = now.withHour(h)

    @Test
    fun sprayWindowsNeedTwoWorkableDaylightHours() {
        val calm = run(wx())
        assertEquals(true to listOf(w(7, 8, 18), w(8, 6, 18)), calm.okNow to calm.windows)
        assertEquals("Tue 08:00–19:00", windowText(calm.windows[0], "en"))
        assertEquals("mié 06:00–19:00", windowText(calm.windows[1], "es"))
        // A lone workable hour makes no window; two in a row do.
        val gusty = run(wx(wind = { if (it.dayOfMonth == 7 && it.hour in setOf(10, 13, 14)) 15.0 else 20.0 }))
        // Wind is 15 at Tuesday 10, 13 and 14 and 20 elsewhere. 15 passes the limit, but 10 stands
        // alone, so only 13–14 forms a window, and the blocker reports 20 against 15.
        assertEquals(listOf(w(7, 13, 14)) to listOf(Blocker("wind", 20.0, 15.0)), gusty.windows to gusty.blockers)
        // Rain at 15:00 rules out the six hours up to it; 92% humidity or a 40% chance of rain rule out their hour.
        val wet = run(wx(rain = { if (it == at(15)) 0.3 else 0.0 }, rh = { if (it == at(17)) 92.0 else 60.0 },
            prob = { if (it == at(15).plusDays(1)) 40.0 else 10.0 }))
        // Tuesday keeps 08–09 and loses 10–15 to the rain, while 16 and 18 stand alone around the
        // humid 17. Wednesday loses 10–15 before its 40% hour.
        assertEquals(listOf(w(7, 8, 9), w(8, 6, 9), w(8, 16, 18)), wet.windows)
        val bad = run(wx(temp = { 31.0 }, wind = { 20.0 }, rain = { if (it.hour == 6) 0.3 else 0.0 }), at = at(5))
        // At 05:00 all four blockers show, in this order, with the rain at 06:00 counted.
        assertEquals(listOf(Blocker("wind", 20.0, 15.0), Blocker("rain", 0.3), Blocker("heat", 31.0), Blocker("dark")), bad.blockers)
        assertEquals(false to emptyList<Window>(), bad.okNow to bad.windows)
        assertEquals(listOf(Blocker("dark")), run(wx(), at = at(19)).blockers)
        // Too cold, too humid or a likely shower now: no blocker is shown, but it is no time to spray.
        listOf(wx(temp = { 9.0 }), wx(rh = { 92.0 }), wx(prob = { 40.0 })).forEach { assertEquals(false, run(it).okNow) }
    }

    @Test
    fun wateringHeatAndStormCountFromToday() {
        val dry = run(wx(daily = daily(listOf(0.0, 0.0, 0.0))), listOf("maize", "beans"))
        // 18 is 1.2 times the 15 mm of et0 from Tuesday to Thursday; with no crops, as below, it
        // stays 15. Heat comes from Saturday's 36, since Monday's 40 is yesterday.
        assertEquals(listOf(18.0, 0.0, 36.0, 1.0), listOf(dry.cropUse, dry.rainEff, dry.heatMax, dry.heatDays.toDouble()))
        // days runs from today to Saturday, five entries, and Monday's 50 mm makes no storm.
        assertEquals(listOf("irrigate", "2024-05-07", null, 5), listOf(dry.irrigation, dry.days[0].date, dry.stormDate, dry.days.size))
        val some = run(wx(daily = daily(listOf(1.25, 1.25, 1.25))))
        // 3.75 mm of rain over three days counts as 3, leaving a deficit of 12 out of 15.
        assertEquals(listOf(15.0, 3.0, 12.0), listOf(some.cropUse, some.rainEff, some.deficit))
        assertEquals("light", some.irrigation)
        assertEquals("skip", run(wx(daily = daily(listOf(2.5, 5.0, 5.0)))).irrigation)
        val storm = run(wx(daily = daily(listOf(0.0, 0.0, 0.0), fri = 31.0)))
        assertEquals("2024-05-10" to 31.0, storm.stormDate to storm.stormMm)
    }

    @Test
    fun fungusRiskCountsWarmHumidHoursAroundNow() {
        val cold = now.plusHours(20)
        // n humid hours from 02:00 (before and after now), one more 25 h ago and one too cold
        fun risk(n: Long) = run(wx(temp = { if (it == cold) 14.0 else 22.0 }, rh = {
            if (it == now.minusHours(25) || it == cold || (it >= at(2) && it < at(2).plusHours(n))) 95.0 else 60.0
        })).let { it.wetHours to it.disease }
        // The humid run from 02:00 crosses now. The humid hour 25 h back and the humid one at 14
        // °C are not counted, so wetHours equals n. Risk turns medium at 6 and high at 14.
        assertEquals(listOf(5 to "low", 6 to "medium", 13 to "medium", 14 to "high"), listOf(5L, 6L, 13L, 14L).map(::risk))
    }

    @Test
    fun missingSeriesReadAsZero() {
        assertNull(Rules.analyse(JSONObject(), emptyList(), 15.0, now))
        // No hourly block, or one with no times, gives null.
        assertNull(Rules.analyse(JSONObject().put("hourly", JSONObject().put("time", JSONArray())), emptyList(), 15.0, now))
        val a = run(wx(without = setOf("wind_speed_10m", "precipitation", "precipitation_probability")))
        // Missing wind, rain and rain chance read as 0 and still leave two windows.
        assertEquals(Rules.Now(22.0, 60, 0.0, 0) to 2, a.now to a.windows.size)
        assertEquals(listOf(0.0, 0.0, "skip", emptyList<Rules.Day>()), listOf(a.cropUse, a.rainEff, a.irrigation, a.days))
        // Missing temperature leaves no hour fit for a window.
        assertEquals(emptyList<Window>(), run(wx(without = setOf("temperature_2m"))).windows)
    }
}
