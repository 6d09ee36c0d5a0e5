/*
 * Runs the crop doctor screen: it gathers a photo, a crop, a note and a privacy mode, then shows
 * the result and what the farmer can do with it. The photo comes from appState.photo, which the
 * camera, gallery and sample buttons ask actions to fill. The diagnose button sets busy and hands
 * the mutable state holders to DoctorDiagnose, the only thing here that receives res. Nothing in
 * this file sets busy back to false. Without a first diagnosis, a symptom checklist and
 * Rules.symptomGuide stand in for the model. Otherwise Dx shows the first diagnosis and any second
 * opinion, followed by the save, task, listen and neighbour-warning actions. The history of past
 * diagnoses ends the screen.
 */
package com.zenveria.conuco.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenveria.conuco.Actions
import com.zenveria.conuco.Ai
import com.zenveria.conuco.AppState
import com.zenveria.conuco.Crops
import com.zenveria.conuco.Rules
import com.zenveria.conuco.tr
import kotlinx.coroutines.launch

/**
 * Looks the category up in Crops.CAT_COLOR and falls back to the "unknown" entry. getValue throws
 * if even that entry is absent.
 */
internal fun catColor(category: String) = Color(Crops.CAT_COLOR[category] ?: Crops.CAT_COLOR.getValue("unknown"))

/** Crop doctor: a photo, the crop and a privacy mode; the diagnosis and what to do with it; past diagnoses. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DoctorScreen(appState: AppState, actions: Actions) {
    val c = cc
    val lang = appState.lang
    val scope = rememberCoroutineScope()
    val crops = appState.profile?.crops.orEmpty()
    // Starts on the profile's first crop, or "other" when the profile has none. The state is not
    // keyed, so later changes to the profile's crops do not reset it.
    val crop = remember { mutableStateOf(crops.firstOrNull() ?: "other") }
    val note = remember { mutableStateOf("") }
    // The three values match the radio list below, and the screen starts on smart.
    val mode = remember { mutableStateOf("smart") }
    val res = remember { mutableStateOf<Ai.DoctorResult?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Cleared on every new diagnosis, so each result can warn the neighbours once.
    var warned by remember { mutableStateOf(false) }
    // Ticked symptoms are not cleared when a new diagnosis starts, so they carry over into the
    // next result.
    val ticked = remember { mutableStateListOf<String>() }
    var guide by remember { mutableStateOf<List<String>>(emptyList()) }
    val green = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = c.onGreen)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("d_title"), fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, color = c.ink)
        Text(tr("d_sub"), color = c.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { actions.openCamera() }, colors = green) { Text(tr("camera")) }
            OutlinedButton(onClick = { actions.pickPhoto() }) { Text(tr("gallery")) }
        }
        Text(tr("samples"), color = c.muted)
        // Each sample photo is named after the category it shows.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each key is both the sample file name, for example fungus.png, and the category
            // whose label and colour the button shows.
            listOf("healthy", "nutrient", "fungus").forEach { s ->
                OutlinedButton(onClick = { actions.loadSample("$s.png") }) { Text(tr("cat_$s"), color = catColor(s)) }
            }
        }
        // Tall photos are capped at 240 dp high.
        appState.photo?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no crops in the profile no chips appear, and crop stays "other".
            crops.forEach { k -> FilterChip(crop.value == k, { crop.value = k }, { Text(Crops.name(k, lang)) }) }
        }
        OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("d_note")) })
        Text(tr("privacy"), fontWeight = FontWeight.Bold)
        // selectable makes the whole row the tap target. The RadioButton's null onClick leaves
        // every click to the row.
        listOf("private", "smart", "cloud").forEach { m ->
            Row(Modifier.fillMaxWidth().selectable(mode.value == m) { mode.value = m }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(mode.value == m, null)
                Column {
                    Text(tr("m_$m"), fontWeight = FontWeight.Bold)
                    Text(tr("m_${m}_d"), fontSize = 13.sp, color = c.muted)
                }
            }
        }
        // Clears the old warning state and the old guide before launching, and busy disables this
        // button while a diagnosis runs.
        Button(onClick = {
            busy.value = true; warned = false; guide = emptyList()
            scope.launch { DoctorDiagnose(actions, appState, crop, note, mode, res, busy).run() }
        }, Modifier.fillMaxWidth(), enabled = appState.photo != null && !busy.value, colors = green) {
            Text(tr(if (busy.value) "d_busy" else "diagnose"))
        }
        res.value?.let { r ->
            val d = r.first
            if (d == null) {
                // No AI gave a result: the rules-based symptom guide.
                Text(tr("symptoms"), fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip toggles its symptom in or out of ticked.
                    Rules.SYMPTOMS.forEach { s ->
                        FilterChip(s in ticked, { if (s in ticked) ticked.remove(s) else ticked.add(s) }, { Text(tr("sym_$s")) })
                    }
                }
                // The guide is computed only on tap, so ticking more symptoms afterwards changes
                // nothing until the button is pressed again. The button needs at least one tick.
                OutlinedButton(onClick = { guide = Rules.symptomGuide(crop.value, ticked.toSet()) }, enabled = ticked.isNotEmpty()) {
                    Text(tr("sym_go"))
                }
                // Each guide entry is a problem key, and Crops.problem gives its category for the
                // label and colour.
                guide.forEach { k ->
                    val cat = Crops.problem(k).category
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(Crops.problemName(k, lang), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        Text(tr("cat_$cat"), color = catColor(cat))
                    }
                }
            } else {
                // The first diagnosis is shown in full, with nothing to compare it against.
                Dx(d, null)
                r.second?.let { s ->
                    Text(tr("second"), fontWeight = FontWeight.Bold, color = c.cloud)
                    // Passing d makes every field the second opinion shares with the first read as
                    // "same".
                    Dx(s, d)
                    // Agreement compares problem keys, not names. A first diagnosis named "Rust"
                    // and a second named "Leaf rust" agree if both carry the same key.
                    val agree = s.problemKey == d.problemKey
                    Text(tr(if (agree) "agree" else "disagree"), fontWeight = FontWeight.Bold, color = if (agree) c.green else c.amber)
                }
                // Only the first diagnosis's isPlant decides whether these actions show, and a
                // second opinion's value is not consulted.
                if (d.isPlant) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Saves the first diagnosis together with only the second opinion's
                        // problem name, or null when there is none.
                        Button(onClick = { actions.saveDiagnosis(crop.value, d, r.second?.problem) }, colors = green) {
                            Text(tr("save_log"))
                        }
                        // Only the first suggested action can become a task, and the button is
                        // hidden when there are no actions.
                        d.actions.firstOrNull()?.let { t ->
                            OutlinedButton(onClick = { actions.addTask(t) }) { Text(tr("add_task")) }
                        }
                        // Reads the problem, the signs and each action, skipping blank parts and
                        // joining the rest with ". ".
                        OutlinedButton(onClick = { actions.speak((listOf(d.problem, d.signs) + d.actions).filter { it.isNotBlank() }.joinToString(". ")) }) {
                            Text(tr("listen"))
                        }
                    }
                    // A missing profile or shareOutbreaks being false hides warning entirely.
                    if (appState.profile?.shareOutbreaks == true) {
                        if (warned) Text(tr("warned"), color = c.green, fontWeight = FontWeight.Bold)
                        else {
                            // warned is set right after the call without waiting for any result
                            // from it, so the button becomes the confirmation at once.
                            OutlinedButton(onClick = { actions.warnNeighbours(crop.value, d); warned = true }) { Text(tr("warn")) }
                            Text(tr("warn_note"), fontSize = 13.sp, color = c.muted)
                        }
                    }
                }
            }
        }
        // Each history row shows a category dot, the problem, the crop, the confidence and the
        // day.
        if (appState.diags.isNotEmpty()) {
            Text(tr("history"), fontWeight = FontWeight.Bold)
            appState.diags.forEach { h ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(10.dp).background(catColor(h.category), CircleShape))
                    // The confidence is truncated to a whole percent, so 0.876 shows as 87%.
                    Text("${h.problem} · ${Crops.name(h.crop, lang)} · ${(h.confidence * 100).toInt()}%", Modifier.weight(1f))
                    Text(h.day, fontSize = 12.sp, color = c.muted)
                }
            }
        }
    }
}

/** One diagnosis; for a second opinion, [first] is the first one and equal values read "same". */
@Composable
private fun Dx(d: Ai.Diagnosis, first: Ai.Diagnosis?) {
    val c = cc
    // v returns this diagnosis's field, or the "same" text when the first diagnosis has the
    // identical value. For example, "high" severity in both shows "same".
    fun v(f: (Ai.Diagnosis) -> String) = f(d).let { if (first != null && f(first) == it) tr("same") else it }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = c.card)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A non-plant shows only this warning, but the filtered note, the source and the
            // reason below are still drawn.
            if (!d.isPlant) Text(tr("not_plant"), color = c.amber, fontWeight = FontWeight.Bold)
            else {
                Text(v { it.problem }, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = c.ink)
                // The comparison uses the translated labels, while the colour always comes from
                // this diagnosis's own category.
                Text(v { tr("cat_${it.category}") }, color = catColor(d.category), fontWeight = FontWeight.Bold)
                // Confidence is compared after truncation to whole percent, so 0.72 and 0.729 both
                // show 72% and read as "same".
                Text("${tr("confidence")}: ${v { "${(it.confidence * 100).toInt()}%" }} · ${v { tr("sev_${it.severity}") }}")
                // Signs go through v and are dropped when blank. The actions and prevention lists
                // are never compared and always show in full. A section whose list is empty is
                // skipped along with its heading.
                listOf("signs" to listOf(v { it.signs }).filter { it.isNotBlank() }, "do_now" to d.actions, "prevent" to d.prevent)
                    .filter { it.second.isNotEmpty() }.forEach { (key, lines) ->
                        Text(tr(key), fontWeight = FontWeight.Bold)
                        lines.forEach { Text("• $it") }
                    }
                Text(tr("expert"), fontSize = 13.sp, color = c.muted)
            }
            // filtered is true when Rules.safe flagged any of the model's texts while the answer
            // was parsed.
            if (d.filtered) Text(tr("filtered"), color = c.amber)
            // Only "in_cloud" gets the cloud colour, and every other source is shown in green.
            Text(tr("src_${d.source}"), fontWeight = FontWeight.Bold, color = if (d.source == "in_cloud") c.cloud else c.green)
            // why is already a sentence in the farmer's language, chosen when the diagnosis was
            // made.
            Text("${tr("why")}: ${d.why}", fontSize = 13.sp, color = c.muted)
        }
    }
}
