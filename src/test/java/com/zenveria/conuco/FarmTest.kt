/*
 * Drives the farm tab and checks what each action stores under the signed-in user's plots and logs
 * in Firestore. One test adds a plot in tareas. The other stores a typed sale and a dictated
 * spraying, reads this month's totals, then deletes the sale.
 */
package com.zenveria.conuco

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 19–20: plots in the profile's area unit, the farm log and this month's money. */
class FarmTest : AppTest() {
    @Test
    fun plotAddedInTareasIsStoredInSquareMetres() {
        farm()
        click("farm")
        click("add_plot")
        type("name", "Loma"); click("Cacao"); type("area", "2"); type("planted", "2024-03-01")
        click("save")
        wait("Cacao · 2 tareas · 2024-03-01")
        val d = docs("users/${uid()}/plots").single()
        assertEquals(listOf("Loma", "cacao", "2024-03-01"), listOf(d.get("name"), d.get("crop"), d.get("planted")))
        // 1257.72 m² is 2 × 628.86, so one tarea is stored as 628.86 m²; the delta only absorbs
        // rounding.
        assertEquals(1257.72, d.get("area") as Double, 1e-6)
    }

    @Test
    fun logTypedAndDictatedThenDeletedWithMonthTotals() {
        farm()
        val logs = "users/${uid()}/logs"
        // last month's spending does not count for this month
        Firebase.firestore.collection(logs).document("old").set(mapOf("kind" to "spray", "money" to 999.0, "date" to Repo.daysAgo(40)))
        click("farm")
        click("add_log"); click("k_sell"); type("note", "Cacao to the coop"); type("qty", "3"); type("money", "500")
        click("save")
        click("add_log"); click("k_spray"); type("money", "120")
        click("dictate")
        val sh = shadowOf(app)
        // The dictate click started an activity for a result; answering it with RESULT_OK and one
        // phrase makes that phrase the log's note, stored with via "voice".
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Sprayed the beans")))
        click("save")
        // Spent reads 120, not 1119, so the 999 dated 40 days back is left out.
        wait("${tr("spent")}: DOP 120"); wait("${tr("earned")}: DOP 500")
        val byNote = docs(logs).associate { it.get("note") to listOf(it.get("kind"), it.get("money"), it.get("via")) }
        assertEquals(listOf("sell", 500.0, "text"), byNote["Cacao to the coop"])
        assertEquals(listOf("spray", 120.0, "voice"), byNote["Sprayed the beans"])
        // The first clickable sibling of the sale's note deletes it: earned drops from 500 to 0,
        // and the old log and the spraying remain.
        rule.onNodeWithText("Cacao to the coop").onSiblings().filter(hasClickAction())[0].performClick()
        wait("${tr("earned")}: DOP 0")
        assertEquals(2, docs(logs).size)
    }
}
