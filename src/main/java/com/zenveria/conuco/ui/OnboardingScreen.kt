/*
 * Collects the first profile: a place found by name search or GPS, at least one crop, an area
 * unit, an optional name, and whether to add sample data. Every choice sits in remembered local
 * state until Start. Start builds a Profile only when a place and at least one crop are set, and
 * passes it with the sample flag to actions.finishOnboarding. Search runs in a coroutine through
 * OnboardingPlaceSearch, which is handed the results state to fill. Picking a result stores it as
 * the place and empties the list.
 */
package com.zenveria.conuco.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenveria.conuco.Actions
import com.zenveria.conuco.AppState
import com.zenveria.conuco.Crops
import com.zenveria.conuco.Profile
import com.zenveria.conuco.Weather
import com.zenveria.conuco.tr
import kotlinx.coroutines.launch

/** First run: the farm's place, crops, area unit and name, then Start. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OnboardingScreen(appState: AppState, actions: Actions) {
    val c = cc
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than a delegated var so that it can be handed to
    // OnboardingPlaceSearch.
    val results = remember { mutableStateOf<List<Weather.Place>>(emptyList()) }
    var place by remember { mutableStateOf<Weather.Place?>(null) }
    val crops = remember { mutableStateListOf<String>() }
    // Default area unit until a chip is tapped; the chip keys come from Crops.AREA_UNITS.
    var unit by remember { mutableStateOf("tarea") }
    var name by remember { mutableStateOf("") }
    var sample by remember { mutableStateOf(false) }
    // Set on each Start press to whether a place or crops are missing. The warning therefore stays
    // visible after the fields are fixed, until Start is pressed again.
    var need by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("o_title"), fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, color = c.ink)
        Text(tr("o_place"), fontWeight = FontWeight.Bold)
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text(tr("o_search")) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // runCatching drops any exception from the search, so a failed search shows no error.
            // The button is disabled while the query is blank.
            Button(onClick = { scope.launch { runCatching { OnboardingPlaceSearch(actions, query, results).run() } } },
                enabled = query.isNotBlank()) { Text(tr("o_search")) }
            // A null place from GPS keeps whatever place was chosen before.
            OutlinedButton(onClick = { actions.useGps { p -> if (p != null) place = p } }) { Text(tr("o_gps")) }
        }
        results.value.forEach { p ->
            TextButton(onClick = { place = p; results.value = emptyList() }) { Text("${p.name}, ${p.admin} (${p.country})") }
        }
        place?.let { Text(tr("o_found", "p" to "${it.name}, ${it.admin}"), color = c.green, fontWeight = FontWeight.Bold) }
        Text(tr("o_crops"), fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Crops.ALL.forEach { crop ->
                FilterChip(selected = crop.key in crops,
                    onClick = { if (crop.key in crops) crops.remove(crop.key) else crops.add(crop.key) },
                    label = { Text(Crops.name(crop.key, appState.lang)) })
            }
        }
        Text(tr("area"), fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Crops.AREA_UNITS.keys.forEach { u ->
                FilterChip(selected = unit == u, onClick = { unit = u }, label = { Text(tr("area_$u")) })
            }
        }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(tr("o_name")) }, singleLine = true)
        // The whole row is toggleable and the Switch has no handler of its own, so a tap anywhere
        // on the row flips the flag.
        Row(Modifier.toggleable(sample) { sample = it }, verticalAlignment = Alignment.CenterVertically) {
            Text(tr("o_sample"), Modifier.weight(1f))
            Switch(sample, null)
        }
        if (need) Text(tr("o_need"), color = c.red)
        Button(onClick = {
            val p = place
            need = p == null || crops.isEmpty()
            if (p != null && crops.isNotEmpty()) actions.finishOnboarding(
                Profile(name.trim(), appState.lang, p.country, "${p.name}, ${p.admin}", p.lat, p.lng, crops.toList(), unit, true), sample)
        }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = c.onGreen)) {
            Text(tr("o_done"))
        }
    }
}
