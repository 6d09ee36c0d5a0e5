/*
 * Builds the Today tab from appState: a time-of-day greeting and the current weather. When a
 * weather analysis exists, it adds the spray, water and fungus decisions, heat and storm warnings,
 * and a row of daily forecasts. Below come the tasks, a button that asks for an AI brief, and
 * outbreak alerts for the profile's crops within the configured radius. The brief runs in a
 * coroutine through TodayBrief, which receives the brief, error and busy states to update. Unlike
 * the other tabs, this one still draws without a profile, leaving out the name and the alerts.
 */
package com.zenveria.conuco.ui

import android.icu.text.RelativeDateTimeFormatter
import android.icu.text.RelativeDateTimeFormatter.AbsoluteUnit
import android.icu.text.RelativeDateTimeFormatter.Direction
import android.icu.text.RelativeDateTimeFormatter.RelativeUnit
import android.icu.util.ULocale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Dehaze
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Thunderstorm
import androidx.compose.material.icons.outlined.Umbrella
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenveria.conuco.Actions
import com.zenveria.conuco.Ai
import com.zenveria.conuco.AppState
import com.zenveria.conuco.Crops
import com.zenveria.conuco.Repo
import com.zenveria.conuco.Weather
import com.zenveria.conuco.tr
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Today: greeting, weather now, spray / water / fungus decisions, coming days, to-do, AI brief, alerts. */
@Composable
fun TodayScreen(appState: AppState, actions: Actions) {
    val c = cc
    val lang = appState.lang
    val p = appState.profile
    val a = appState.analysis
    val scope = rememberCoroutineScope()
    // Remembered state objects rather than delegated vars, so they can be handed to TodayBrief and
    // set from its coroutine.
    val brief = remember { mutableStateOf<Ai.Brief?>(null) }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val h = LocalTime.now().hour
        // Hours 5 to 11 are morning, 12 to 18 afternoon, and anything else evening: 19:30 gives h
        // = 19 and so evening, and 03:00 does too.
        val hello = tr("hello", "part" to tr(when (h) { in 5..11 -> "morning"; in 12..18 -> "afternoon"; else -> "evening" }))
        // A missing or blank name leaves the greeting without a name.
        Text(if (p?.name.isNullOrBlank()) hello else "$hello, ${p?.name}", fontWeight = FontWeight.ExtraBold, fontSize = 24.sp, color = c.ink)
        a?.now?.let { n ->
            Text("${n.temp} °C", fontWeight = FontWeight.ExtraBold, fontSize = 40.sp, color = c.ink)
            Text("${tr("humidity")} ${n.rh}% · ${tr("wind")} ${n.wind} km/h · ${tr("rain")} ${n.prob}%", color = c.muted)
        }
        TextButton(onClick = { actions.refreshWeather(true) }) {
            Icon(Icons.Outlined.Refresh, null, Modifier.padding(end = 6.dp).size(18.dp))
            // A missing analysis comes first. Data from the offline cache is labelled as cached
            // rather than with its age.
            Text(when {
                a == null -> tr("wx_none")
                appState.wxFrom == "offline-cache" -> tr("cached")
                else -> tr("updated", "ago" to ago(a.fetchedAt, lang))
            })
        }
        if (a != null) {
            Sec(tr("spray")) {
                if (a.okNow) Text(tr("spray_ok"), color = c.green, fontWeight = FontWeight.Bold)
                else {
                    // Each blocker's code selects its message key, and its value is filled into
                    // that message.
                    a.blockers.forEach { Text("• " + tr("b_${it.code}", "v" to it.value), color = c.red) }
                    val w = a.windows.firstOrNull()
                    // Only the first spray window is named, with its length in hours; with no
                    // window the spray_none text is shown.
                    Text(if (w == null) tr("spray_none") else tr("spray_next", "when" to windowText(w, lang), "h" to w.hours))
                }
            }
            Sec(tr("water")) {
                // The irrigation value doubles as its own label key; "skip" is shown green and any
                // other value blue.
                Text(tr(a.irrigation), fontWeight = FontWeight.Bold, color = if (a.irrigation == "skip") c.green else c.blue)
                Text(tr("water_d", "u" to a.cropUse, "r" to a.rainEff), color = c.muted)
            }
            Sec(tr("fungus")) {
                Text(tr(a.disease), fontWeight = FontWeight.Bold,
                    color = when (a.disease) { "high" -> c.red; "medium" -> c.amber; else -> c.green })
                Text(tr("fungus_d", "h" to a.wetHours), color = c.muted)
            }
            a.heatMax?.let { Text(tr("heat", "t" to it), color = c.red, fontWeight = FontWeight.Bold) }
            a.stormDate?.let {
                // LocalDate.parse accepts only ISO yyyy-MM-dd text and throws
                // DateTimeParseException otherwise; the day dates below are parsed the same way.
                Text(tr("storm", "mm" to a.stormMm, "d" to dayShort(LocalDate.parse(it), lang)), color = c.red, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                a.days.forEach { d ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(dayShort(LocalDate.parse(d.date), lang), fontWeight = FontWeight.Bold)
                        val sky = Weather.sky(d.code)
                        // Any sky value other than the four named here shows the thunderstorm
                        // icon.
                        Icon(when (sky) {
                            "clear" -> Icons.Outlined.WbSunny
                            "cloudy" -> Icons.Outlined.Cloud
                            "fog" -> Icons.Outlined.Dehaze
                            "rain" -> Icons.Outlined.Umbrella
                            else -> Icons.Outlined.Thunderstorm
                        }, null, tint = if (sky == "clear") c.sun else c.cloud)
                        Text("${d.tmax.roundToInt()}° / ${d.tmin.roundToInt()}°", fontSize = 13.sp)
                        Text("${d.rain} mm", fontSize = 12.sp, color = c.blue)
                    }
                }
            }
        }
        Sec(tr("tasks")) {
            if (appState.tasks.isEmpty()) Text(tr("no_tasks"), color = c.muted)
            // Sorted anew on each recomposition. Ticking a row calls setTaskDone with the new
            // state, and the list then redraws from appState.
            appState.tasks.sortedWith(TodayTaskComparator()).forEach { t ->
                Row(Modifier.fillMaxWidth().toggleable(t.done) { actions.setTaskDone(t.id, it) },
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(t.done, null)
                    Text(t.text, color = if (t.done) c.muted else c.ink,
                        textDecoration = if (t.done) TextDecoration.LineThrough else null)
                }
            }
        }
        Button(onClick = {
            busy.value = true; err.value = ""
            scope.launch { TodayBrief(actions, brief, err, busy).run() }
        }, Modifier.fillMaxWidth(), enabled = !busy.value,
            colors = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = c.onGreen)) {
            Text(tr(if (busy.value) "thinking" else "brief"))
        }
        if (err.value.isNotEmpty()) Text(err.value, color = c.red)
        // The brief's source selects the card title key. Listen and Stop hand the text to
        // actions.speak and actions.stopSpeaking.
        brief.value?.let { b ->
            Sec(tr("src_${b.source}")) {
                Text(b.text, color = c.ink)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { actions.speak(b.text) }) { Text(tr("listen")) }
                    OutlinedButton(onClick = { actions.stopSpeaking() }) { Text(tr("stop")) }
                }
            }
        }
        // Without a profile there is no position, so no alerts. A null outbreak list counts as
        // empty. The call passes outbreakAlertMin and the profile's crops, where Nearby passes 1
        // and null.
        val alerts = if (p == null) emptyList() else Repo.alerts(appState.outbreaks.orEmpty(), p.lat, p.lng,
            actions.ai.outbreakRadiusKm, actions.ai.outbreakAlertMin, p.crops)
        if (alerts.isNotEmpty()) Sec(tr("alerts")) {
            // Each alert counts the reports within the radius, so the line names the radius.
            alerts.forEach {
                Text("• " + tr("alert_line", "p" to Crops.problemName(it.problemKey, lang), "c" to Crops.name(it.crop, lang),
                    "n" to it.n, "km" to actions.ai.outbreakRadiusKm.roundToInt()), color = c.ink)
            }
        }
    }
}

/** A titled card; Today's decisions, tasks, brief and alerts each sit in one. */
@Composable
private fun Sec(title: String, content: @Composable ColumnScope.() -> Unit) {
    val c = cc
    // Every Today section shares this card colour, 14dp padding and a small muted title above its
    // content.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = c.card)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 13.sp, color = c.muted)
            content()
        }
    }
}

/** How long ago a time was, in lang: "now", "5 minutes ago", "2 hours ago", "1 day ago". */
private fun ago(ms: Long, lang: String): String {
    // The formatter uses ULocale(lang), so the text follows the app language rather than the
    // device locale.
    val f = RelativeDateTimeFormatter.getInstance(ULocale(lang))
    // Whole minutes elapsed, rounded down by integer division. A time in the future gives a
    // negative count and reads as now.
    val m = (System.currentTimeMillis() - ms) / 60_000
    return when {
        m < 1 -> f.format(Direction.PLAIN, AbsoluteUnit.NOW)
        m < 60 -> f.format(m.toDouble(), Direction.LAST, RelativeUnit.MINUTES)
        // Hours and days are floored the same way: 150 minutes gives 2 hours, and 3000 minutes
        // gives 2 days.
        m < 1440 -> f.format((m / 60).toDouble(), Direction.LAST, RelativeUnit.HOURS)
        else -> f.format((m / 1440).toDouble(), Direction.LAST, RelativeUnit.DAYS)
    }
}
