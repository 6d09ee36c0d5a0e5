/*
 * Shows plant problem reports within the outbreak radius of the farm. A square canvas draws a ring
 * for the radius, one coloured dot per report placed by its east and north offset, and the farm as
 * a dot in the middle. A card per alert from Repo.alerts follows. A null outbreak list shows a
 * spinner instead of the map.
 */
package com.zenveria.conuco.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import com.zenveria.conuco.Actions
import com.zenveria.conuco.AppState
import com.zenveria.conuco.Crops
import com.zenveria.conuco.Repo
import com.zenveria.conuco.tr
import kotlin.math.cos

/** Plant problems reported around the farm: dots by direction and distance, then the list. */
@Composable
fun NearbyScreen(appState: AppState, actions: Actions) {
    val c = cc
    val p = appState.profile ?: return
    val r = actions.ai.outbreakRadiusKm
    TabPage(tr("mp_title"), tr("mp_sub")) {
        val all = appState.outbreaks
        // Computed even while outbreaks are null; orEmpty gives an empty list in that case.
        val near = all.orEmpty().filter { Repo.km(p.lat to p.lng, it.lat to it.lng) <= r }
        if (all == null) CircularProgressIndicator(color = c.green)
        else if (near.isEmpty()) Text(tr("mp_none"), color = c.muted)
        else Canvas(Modifier.fillMaxWidth().aspectRatio(1f)) {
            val half = size.minDimension / 2
            // Pixels per kilometre, chosen so a report exactly r km away lands on the ring drawn
            // at 0.9 of half. Example: half 500 px and r 20 km give 22.5 px per km, so a report 10
            // km north sits 225 px above the centre.
            val k = half / r.toFloat() * 0.9f
            drawCircle(c.line, half * 0.9f, style = Stroke(2f))
            near.forEach {
                // km east and north of the farm
                val e = (it.lng - p.lng) * 111.32 * cos(Math.toRadians(p.lat))
                val n = (it.lat - p.lat) * 110.57
                // Canvas y grows downward, so the north offset is negated to put north at the top.
                drawCircle(catColor(it.category), half / 14, center + Offset((e * k).toFloat(), (-n * k).toFloat()))
            }
            // Drawn last so the farm dot stays above any report dots at the same spot.
            drawCircle(c.green, half / 20, center)
        }
        // Unlike the Today alerts, this passes min = 1 and crops = null.
        Repo.alerts(near, p.lat, p.lng, r, min = 1, crops = null).forEach { a ->
            EntryCard {
                Text(Crops.problemName(a.problemKey, appState.lang), fontWeight = FontWeight.Bold, color = catColor(a.category))
                Text("${Crops.name(a.crop, appState.lang)} · ${tr("reports", "n" to a.n)} · ${a.nearestKm} km · ${a.last}", color = c.muted)
            }
        }
    }
}
