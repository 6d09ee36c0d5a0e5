/*
 * Edits the saved profile and shows the state of the on-device model and the account. Profile
 * fields are copied once into remembered drafts, changed locally, and written only by Save through
 * actions.saveProfile. A newly searched place replaces country, place text and coordinates
 * together; otherwise the stored ones are kept. The model section offers a download while the
 * model is neither "available" nor "unavailable". The account section links an email to an
 * anonymous account. Sample seeding and sign-out are always offered.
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
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenveria.conuco.Actions
import com.zenveria.conuco.AppState
import com.zenveria.conuco.Crops
import com.zenveria.conuco.Weather
import com.zenveria.conuco.tr
import kotlinx.coroutines.launch

/** The profile (language, name, place, crops, sharing), the on-device model and the account. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(appState: AppState, actions: Actions) {
    val c = cc
    val p = appState.profile ?: return
    val scope = rememberCoroutineScope()
    // These drafts are remembered without keys, so a profile change made elsewhere while this
    // screen stays shown does not refresh them.
    var lang by remember { mutableStateOf(p.lang) }
    var name by remember { mutableStateOf(p.name) }
    var query by remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<Weather.Place>>(emptyList()) }
    var place by remember { mutableStateOf<Weather.Place?>(null) }
    val crops = remember { p.crops.toMutableStateList() }
    var share by remember { mutableStateOf(p.shareOutbreaks) }
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // Local helper for the bold section headings.
    @Composable fun head(key: String) = Text(tr(key), fontWeight = FontWeight.Bold)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("s_title"), fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, color = c.ink)
        head("language")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("es" to "Español", "en" to "English").forEach { (k, l) ->
                FilterChip(selected = lang == k, onClick = { lang = k }, label = { Text(l) })
            }
        }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(tr("o_name")) }, singleLine = true)
        head("o_place")
        // Shows the newly picked place if there is one, else the saved one, so this line matches
        // what Save will store.
        Text(place?.let { "${it.name}, ${it.admin}" } ?: p.place, color = c.green, fontWeight = FontWeight.Bold)
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text(tr("o_search")) }, singleLine = true)
        // runCatching drops any exception from the search, so a failure shows no error and leaves
        // results unchanged by it.
        Button(onClick = { scope.launch { runCatching { SettingsPlaceSearch(actions, query, results).run() } } },
            enabled = query.isNotBlank()) { Text(tr("o_search")) }
        results.value.forEach { r ->
            TextButton(onClick = { place = r; results.value = emptyList() }) { Text("${r.name}, ${r.admin} (${r.country})") }
        }
        head("o_crops")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Crops.ALL.forEach { crop ->
                FilterChip(selected = crop.key in crops,
                    onClick = { if (crop.key in crops) crops.remove(crop.key) else crops.add(crop.key) },
                    label = { Text(Crops.name(crop.key, appState.lang)) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("s_share"), Modifier.weight(1f))
            Switch(share, { share = it })
        }
        Button(onClick = {
            val np = place?.let { p.copy(country = it.country, place = "${it.name}, ${it.admin}", lat = it.lat, lng = it.lng) } ?: p
            actions.saveProfile(np.copy(name = name.trim(), lang = lang, crops = crops.toList(), shareOutbreaks = share))
        }, Modifier.fillMaxWidth(), enabled = crops.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = c.onGreen)) { Text(tr("save")) }

        head("s_ai")
        val pct = appState.downloadPct
        // Any nano value other than these two strings shows the download button.
        when (appState.nano) {
            "available" -> Text(tr("s_ready"), color = c.green)
            "unavailable" -> Text(tr("s_none"), color = c.muted)
            else -> {
                // A non-null downloadPct means a download is under way, so the button is disabled
                // and the value is shown with an MB label.
                Button(onClick = { actions.downloadNano() }, enabled = pct == null) { Text(tr("s_download")) }
                pct?.let { Text("${tr("nano_downloading")} · $it MB", color = c.muted) }
            }
        }
        Text(tr("s_rc", "src" to appState.configSource), fontSize = 13.sp, color = c.muted)

        if (appState.anonymous) {
            Text(tr("s_anon"), color = c.muted)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(tr("email")) },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text(tr("password")) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            // The email is trimmed but the password is sent as typed. The button is enabled only
            // with a non-blank email and a password of at least six characters.
            Button(onClick = { actions.linkEmail(email.trim(), pass) }, enabled = email.isNotBlank() && pass.length >= 6) {
                Text(tr("s_link"))
            }
        } else Text(appState.email.orEmpty(), fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = { actions.seedSample() }, Modifier.fillMaxWidth()) { Text(tr("o_sample")) }
        OutlinedButton(onClick = { actions.signOut() }, Modifier.fillMaxWidth()) { Text(tr("s_signout")) }
    }
}
