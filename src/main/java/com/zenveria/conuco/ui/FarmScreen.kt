/*
 * Draws the farm tab: this month's spent and earned totals, the plot list with an inline add form,
 * and the farm log with its own add form and a delete button on each entry. Form drafts live in
 * remembered local state. Save parses them, hands the values to actions.addPlot or actions.addLog,
 * then clears the draft. The lists themselves are read from appState on every recomposition. Area
 * is typed and shown in the profile's unit, but passed to addPlot multiplied by that unit's factor
 * from Crops.AREA_UNITS. The helpers at the bottom are shared with the Market and Nearby screens.
 */
package com.zenveria.conuco.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenveria.conuco.Actions
import com.zenveria.conuco.AppState
import com.zenveria.conuco.Crops
import com.zenveria.conuco.Repo
import com.zenveria.conuco.tr

/** Plots, the farm log and this month's money. */
@Composable
fun FarmScreen(appState: AppState, actions: Actions) {
    val c = cc
    // With no profile nothing is drawn, and the remembered drafts below are only created once a
    // profile exists.
    val p = appState.profile ?: return
    val lang = appState.lang
    val cur = Crops.currency(p.country)
    // getValue throws for a key the map lacks, so a profile unit that is not a key of
    // Crops.AREA_UNITS falls back to "m2" before the two getValue calls below.
    val au = p.areaUnit.takeIf { it in Crops.AREA_UNITS } ?: "m2"
    // Maps plot id to plot name. It feeds the plot chips in the log form and turns each log
    // entry's plotId into a name.
    val names = appState.plots.associate { it.id to it.name }
    var plotOpen by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // Remembered without a key, so the initial value is taken once; a later change to the
    // profile's crops does not reset the chosen crop.
    var crop by remember { mutableStateOf(p.crops.firstOrNull() ?: "other") }
    var area by remember { mutableStateOf("") }
    var planted by remember { mutableStateOf("") }
    var logOpen by remember { mutableStateOf(false) }
    var kind by remember { mutableStateOf(Repo.LOG_KINDS[0]) }
    var note by remember { mutableStateOf("") }
    var via by remember { mutableStateOf("text") }
    var qty by remember { mutableStateOf("") }
    var money by remember { mutableStateOf("") }
    // Id of the plot the new log entry is tied to; null means no plot.
    var plot by remember { mutableStateOf<String?>(null) }
    // This month's "sell" entries are earned, every other entry's money is spent.
    val (earned, spent) = appState.logs.filter { it.date.startsWith(Repo.today().take(7)) }.partition { it.kind == "sell" }
    TabPage(tr("f_title"), null) {
        Text("${tr("spent")}: $cur ${shortNum(spent.sumOf { it.money })}")
        Text("${tr("earned")}: $cur ${shortNum(earned.sumOf { it.money })}", color = c.green)
        Text(tr("plots"), fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // Cancel only closes the form, so half-typed values stay in the fields and reappear when
        // the form is reopened.
        if (!plotOpen) OutlinedButton({ plotOpen = true }) { Text(tr("add_plot")) }
        else {
            InputField("name", name) { name = it }
            PickChips(Crops.ALL.map { it.key }, crop, { Crops.name(it, lang) }) { crop = it }
            InputField("area", area, true, tr("area_$au")) { area = it }
            InputField("planted", planted) { planted = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({
                    // Blank or unparsable area becomes 0.0, and a blank planted value becomes
                    // null. Example with a unit factor of 10: typing 2.5 passes 25.0, and the plot
                    // card divides by the same factor to show 2.5 again.
                    actions.addPlot(name.trim(), crop, (area.toDoubleOrNull() ?: 0.0) * Crops.AREA_UNITS.getValue(au), planted.trim().ifBlank { null })
                    name = ""; area = ""; planted = ""; plotOpen = false
                }) { Text(tr("save")) }
                TextButton({ plotOpen = false }) { Text(tr("cancel")) }
            }
        }
        appState.plots.forEach { pl ->
            EntryCard {
                Text(pl.name, fontWeight = FontWeight.Bold)
                // Blank parts, such as an empty planted value, are filtered out so no stray
                // separators appear.
                Text(listOf(Crops.name(pl.crop, lang), "${shortNum(pl.area / Crops.AREA_UNITS.getValue(au))} ${tr("area_$au")}", pl.planted)
                    .filter { it.isNotBlank() }.joinToString(" · "), color = c.muted)
            }
        }
        Text(tr("log"), fontWeight = FontWeight.Bold, fontSize = 18.sp)
        if (!logOpen) OutlinedButton({ logOpen = true }) { Text(tr("add_log")) }
        else {
            PickChips(Repo.LOG_KINDS, kind, { tr("k_$it") }) { kind = it }
            InputField("note", note) { note = it }
            // Dictated text replaces the note and marks the entry as "voice". Typing afterwards
            // keeps that mark until the entry is saved, which resets it to "text".
            OutlinedButton({ actions.dictate { note = it; via = "voice" } }) { Text(tr("dictate")) }
            InputField("qty", qty, true) { qty = it }
            InputField("money", money, true) { money = it }
            // Tapping the chip of the plot already chosen sets the choice back to null, so an
            // entry can be saved without a plot.
            PickChips(names.keys.toList(), plot, { names[it] ?: "" }) { plot = if (plot == it) null else it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({
                    // Blank or unparsable quantity and money both become 0.0. The entry cards
                    // leave these out, since they only show values above zero.
                    actions.addLog(kind, note.trim(), qty.toDoubleOrNull() ?: 0.0, money.toDoubleOrNull() ?: 0.0, plot, via)
                    note = ""; qty = ""; money = ""; plot = null; via = "text"; logOpen = false
                }) { Text(tr("save")) }
                TextButton({ logOpen = false }) { Text(tr("cancel")) }
            }
        }
        appState.logs.forEach { e ->
            EntryCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${tr("k_${e.kind}")} · ${e.date}", fontWeight = FontWeight.Bold)
                        if (e.note.isNotBlank()) Text(e.note)
                        // Quantity and money appear only when above zero, and a plotId that
                        // matches no plot gives null; listOfNotNull drops all of these. A unit
                        // listed in Crops.PRICE_UNITS is shown through its unit_ key, and any
                        // other unit is shown as stored.
                        Text(listOfNotNull(
                            e.qty.takeIf { it > 0 }?.let { "${shortNum(it)} " + if (e.unit in Crops.PRICE_UNITS) tr("unit_${e.unit}") else e.unit },
                            e.money.takeIf { it > 0 }?.let { "$cur ${shortNum(it)}" }, names[e.plotId],
                        ).joinToString(" · "), color = c.muted)
                        // Shown only while the entry's pending flag is set.
                        if (e.pending) Text(tr("pending"), color = c.amber, fontSize = 12.sp)
                    }
                    IconButton({ actions.deleteLog(e.id) }) { Icon(Icons.Outlined.Delete, null, tint = c.muted) }
                }
            }
        }
    }
}

// ---- small pieces the Market, Nearby and Farm screens share ----

/** A scrolling screen with its title and an optional subtitle. */
@Composable
internal fun TabPage(title: String, sub: String?, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so the 16dp inset scrolls with the content instead of
    // staying fixed.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp, color = cc.ink)
        // A null sub adds no subtitle line at all, so no empty gap appears.
        sub?.let { Text(it, color = cc.muted) }
        content()
    }
}

/** One entry of a list, on a card. */
@Composable
internal fun EntryCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), content = content) }
}

/** Chips choosing one of [keys], shown through [label]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PickChips(keys: List<String>, selected: String?, label: (String) -> String, pick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected by plain equality with selected, so a null selected, or a key missing
        // from keys, highlights nothing. Whether a second tap clears the choice is up to pick.
        keys.forEach { k -> FilterChip(k == selected, { pick(k) }, { Text(label(k)) }) }
    }
}

/** A one-line text field labelled tr(key); [number] asks for a decimal keyboard. */
@Composable
internal fun InputField(key: String, value: String, number: Boolean = false, suffix: String? = null, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(tr(key)) }, singleLine = true,
        suffix = suffix?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text))
}

/** A number to at most two decimals: 12.0 as "12", 12.5 as "12.5". */
internal fun shortNum(v: Double) = "%.2f".format(v).trimEnd('0').trimEnd('.', ',')
