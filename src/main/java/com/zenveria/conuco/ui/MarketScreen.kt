/*
 * Shows the market tab: a board of price rows that Repo.board builds from appState.prices for the
 * farm's position, radius, currency and day window, ordered by MarketRowComparator. Below it, an
 * inline form shares a new price through actions.addPrice. A null price list shows a spinner, and
 * the form submits only a positive parsed price.
 */
package com.zenveria.conuco.ui

import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.zenveria.conuco.Actions
import com.zenveria.conuco.AppState
import com.zenveria.conuco.Crops
import com.zenveria.conuco.Repo
import com.zenveria.conuco.tr
import kotlin.math.roundToInt

/** Median prices reported near the farm, the profile's crops first, and a form to report one. */
@Composable
fun MarketScreen(appState: AppState, actions: Actions) {
    val c = cc
    val p = appState.profile ?: return
    val cur = Crops.currency(p.country)
    val ai = actions.ai
    var open by remember { mutableStateOf(false) }
    var crop by remember { mutableStateOf(p.crops.firstOrNull() ?: "other") }
    var unit by remember { mutableStateOf(Crops.PRICE_UNITS[0]) }
    var price by remember { mutableStateOf("") }
    var market by remember { mutableStateOf("") }
    // The subtitle gets the window in days and the radius rounded to whole kilometres, the same
    // two values passed to Repo.board below.
    TabPage(tr("mk_title"), tr("mk_sub", "d" to ai.priceWindowDays, "km" to ai.outbreakRadiusKm.roundToInt())) {
        val rows = appState.prices
        // Null means the prices have not arrived yet. An empty list instead reaches the mk_none
        // text below.
        if (rows == null) CircularProgressIndicator(color = c.green)
        else {
            val board = Repo.board(rows, p.lat, p.lng, ai.outbreakRadiusKm, cur, ai.priceWindowDays)
                .sortedWith(MarketRowComparator(p))
            if (board.isEmpty()) Text(tr("mk_none"), color = c.muted)
            board.forEach { r ->
                EntryCard {
                    Text(Crops.name(r.crop, appState.lang), fontWeight = FontWeight.Bold)
                    Text("$cur ${shortNum(r.median)} / ${tr("unit_${r.unit}")}", color = c.green, fontWeight = FontWeight.Bold)
                    Text(listOfNotNull(tr("reports", "n" to r.n), "${shortNum(r.min)}–${shortNum(r.max)}",
                        r.trend?.let { (if (it > 0) "+" else "") + "$it%" }).joinToString(" · "), color = c.muted)
                    // If bestPrice is null, the market is shown with 0 as its price.
                    r.bestMarket?.let { Text(tr("best", "m" to "$it ($cur ${shortNum(r.bestPrice ?: 0.0)})")) }
                }
            }
        }
        if (!open) OutlinedButton({ open = true }) { Text(tr("report_price")) }
        else {
            Text(tr("report_price"), fontWeight = FontWeight.Bold)
            PickChips(Crops.ALL.map { it.key }, crop, { Crops.name(it, appState.lang) }) { crop = it }
            Text(tr("unit"))
            PickChips(Crops.PRICE_UNITS, unit, { tr("unit_$it") }) { unit = it }
            InputField("price", price, true) { price = it }
            InputField("market_name", market) { market = it }
            Button({
                val v = price.toDoubleOrNull()
                // Empty, unparsable, zero or negative prices do nothing and leave the form open.
                // After a share, crop and unit keep their last choice for the next report.
                if (v != null && v > 0) { actions.addPrice(crop, unit, v, market); price = ""; market = ""; open = false }
            }) { Text(tr("share")) }
        }
    }
}
