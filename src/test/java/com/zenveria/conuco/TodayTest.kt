/*
 * Runs the Today tab and top bar against the replacement forecast: decisions and weather tasks, a
 * brief from a queued model reply read aloud, tab navigation with back, and going offline.
 * Expected texts come from running Rules.analyse on the same cached forecast the app used, so they
 * hold whatever that forecast says.
 */
package com.zenveria.conuco

import android.os.Looper
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.ai.FakeModel
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import com.zenveria.conuco.ui.windowText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 7–11 and 25: the Today tab and the top bar. */
class TodayTest : AppTest() {
    // The Open-Meteo replacement makes Manta 35 °C or hotter every day, so a heat task is always due.
    private val manta = Profile("Ana", "en", "EC", "Manta, Manabí", -0.95, -80.73, listOf("maize", "beans"), "ha", true)

    /** Runs the top bar's 6-second poll again. */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    /**
     * sub lets the text match as a substring; scrolling first brings lower rows into reach.
     */
    private fun tap(text: String, sub: Boolean = false) = wait(text, sub).apply { performScrollTo() }.performClick()
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    private fun tasks() = docs("users/${uid()}/tasks")
    /**
     * The refresh control is found by the start of its updated text, with the elapsed time left
     * empty.
     */
    private fun refresh() = tap(tr("updated", "ago" to ""), true)

    @Test
    fun decisionsFromTheForecastAndWeatherTasks() {
        setOnline(true)
        farm(manta)
        waitFor { state.wxFrom == "network" }
        // Passing the app's own wind limit keeps these expectations equal to what the screen
        // computed.
        val a = Rules.analyse(Weather(app).cached(manta.lat, manta.lng)!!, manta.crops, app.ai.sprayMaxWind)!!
        // When spraying is not fine now, each blocker gets a bullet, then the next window or the
        // line saying there is none.
        val spray = if (a.okNow) listOf(tr("spray_ok")) else a.blockers.map { "• " + tr("b_${it.code}", "v" to it.value) } +
            (a.windows.firstOrNull()?.let { tr("spray_next", "when" to windowText(it, "en"), "h" to it.hours) } ?: tr("spray_none"))
        (spray + listOf("${a.now!!.temp} °C", tr(a.irrigation), tr("water_d", "u" to a.cropUse, "r" to a.rainEff),
            tr(a.disease), tr("fungus_d", "h" to a.wetHours), tr("heat", "t" to a.heatMax!!))).forEach { wait(it) }
        wait(", Ana", true)
        // Each weather task the forecast calls for is stored once and shown once.
        val d = Repo.today()
        // Task ids are the kind plus today's date. Heat is always expected; the others only when
        // the analysis calls for them.
        val ids = listOfNotNull(a.windows.firstOrNull()?.let { "w-spray-$d" }, "w-irr-$d".takeIf { a.irrigation == "irrigate" },
            "w-scout-$d".takeIf { a.disease == "high" }, a.stormDate?.let { "w-storm-$d" }, "w-heat-$d")
        waitFor { tasks().map { it.id }.toSet() == ids.toSet() }
        // Each stored task text appears exactly once on screen.
        tasks().map { it.getString("text")!! }.forEach { wait(it); assertEquals(1, count(it)) }
        val before = state.analysis!!.fetchedAt
        refresh()
        // The refresh must fetch anew, so fetchedAt moves forward.
        waitFor { state.analysis!!.fetchedAt > before }
        val heat = tr("t_heat", "t" to a.heatMax!!)
        tap(heat)
        waitFor { tasks().first { it.id == "w-heat-$d" }.getBoolean("done") == true }
        // Tapping the heat task marks it done in Firestore and shows its toggle on.
        wait(heat).assertIsOn()
    }

    @Test
    fun briefShowsTheModelAnswerAndCanBeHeard() {
        setOnline(false)
        farm()
        click("brief")
        wait(tr("err", "m" to "no weather"))
        setOnline(true)
        click("wx_none")
        waitFor { state.wxFrom == "network" }
        val say = "Spray tomorrow at eight."
        FakeModel.queue(say)
        click("brief")
        // The queued reply is shown as is, labelled as a cloud text answer.
        wait(say)
        wait(tr("src_text_cloud"))
        assertEquals(0, count(tr("err", "m" to "no weather")))
        click("listen")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(say, tts.lastSpokenText)
        click("stop")
        // Listen speaks exactly the reply, and stop halts that same TextToSpeech instance.
        assertEquals(true, tts.isStopped)
    }

    @Test
    fun topBarTabsBackAndOffline() {
        setOnline(true)
        farm()
        poll()
        rule.onNodeWithContentDescription(tr("online")).assertExists()
        // The pill reads Nano – here; only after the status becomes AVAILABLE and a poll runs does
        // it read Nano ✓.
        wait("Nano –")
        listOf("today", "doctor", "market", "map", "farm", "ask").forEach { wait(tr(it)) }
        // Settings and Market each replace the Today content and its tasks heading; back must
        // bring it back.
        listOf({ rule.onNodeWithContentDescription(tr("settings")).performClick() }, { click("market") }).forEach {
            it()
            waitFor { count(tr("tasks")) == 0 }
            rule.runOnUiThread { app.onBackPressedDispatcher.onBackPressed() }
            wait(tr("tasks"))
        }
        // Offline, refresh keeps the saved forecast; the next poll turns the icon and the pill.
        waitFor { state.wxFrom == "network" }
        setOnline(false)
        // Set only now, so the pill's change below comes from the next poll.
        FakeModel.onDeviceStatus = OnDeviceModelStatus.AVAILABLE
        refresh()
        wait(tr("cached"))
        poll()
        wait("Nano ✓")
        rule.onNodeWithContentDescription(tr("offline")).assertExists()
    }
}
