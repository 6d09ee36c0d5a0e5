/*
 * Seeds Firestore with another user's price and outbreak reports, then opens the app on a farm at
 * a chosen point. It checks what the Market and Map screens show. It also reports a price through
 * the form and reads back the document written under the user's uid.
 */
package com.zenveria.conuco

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.Firebase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 16–18: market prices near the farm, reporting a price, plant problems near the farm. */
class CommunityTest : AppTest() {
    /**
     * Only the position changes between tests, and the farm always grows beans.
     */
    private fun profile(lat: Double, lng: Double) = Profile("Ana", "en", "DO", "Sur", lat, lng, listOf("beans"), "tarea", true)

    /** Another user's report, with the fields Repo.addPrice writes. */
    private fun price(crop: String, p: Double, market: String, cell: String, cur: String = "DOP") =
        Firebase.firestore.collection("prices").add(mapOf("uid" to "other", "crop" to crop, "unit" to "lb",
            "price" to p, "currency" to cur, "market" to market, "country" to "DO", "cell" to cell,
            "day" to Repo.today(), "createdAt" to FieldValue.serverTimestamp()))

    /**
     * Returns the top edge in root coordinates, used to compare the order of two rows.
     */
    private fun top(text: String) = wait(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun boardShowsNearbyReportsWithTheUsersCropFirst() {
        price("beans", 40.0, "Mercado A", "17.7_-71.2")
        // A neighbouring cell still counts as near a farm at 17.73, -71.22.
        price("beans", 50.0, "Mercado B", "17.8_-71.2")
        listOf(30.0, 31.0, 32.0).forEach { price("maize", it, "", "17.7_-71.2") }
        // The far cell and the USD report below must not appear, as the last check confirms.
        price("beans", 1000.0, "Lejos", "18.5_-71.2")
        price("beans", 1.0, "Dolar", "17.7_-71.2", "USD")
        farm(profile(17.73, -71.22))
        click("market")
        wait(tr("mk_sub", "d" to 21, "km" to 11))
        // Beans combine 40 and 50 from two markets. The middle value is 45, the range is 40–50,
        // and Mercado B is best at the higher price.
        wait("DOP 45 / pound"); wait(tr("reports", "n" to 2) + " · 40–50"); wait(tr("best", "m" to "Mercado B (DOP 50)"))
        wait(tr("reports", "n" to 3) + " · 30–32")
        // Beans, the profile's crop, sits above maize.
        assertTrue(top("Beans") < top("Maize"))
        assertEquals(0, rule.onAllNodes(hasText("Lejos", true) or hasText("Dolar", true)).fetchSemanticsNodes().size)
    }

    @Test
    fun reportPriceSharesOnlyAPositivePrice() {
        farm(profile(18.03, -71.93))
        click("market")
        wait(tr("mk_none"))
        click("report_price"); click("Maize"); click("unit_kg")
        // A price of "0" is refused, so the first share writes nothing.
        type("price", "0"); type("market_name", "Feria")
        click("share")
        val mine = { docs("prices").filter { it.get("uid") == uid() } }
        assertEquals(0, mine().size)
        rule.onNode(hasSetTextAction() and hasText(tr("price"))).performTextReplacement("12.5")
        click("share")
        wait(tr("thanks"))
        val d = mine().single()
        // The cell comes from the farm at 18.03, -71.93 taken to one decimal. The currency is DOP
        // even though the test never chose one.
        assertEquals(listOf("maize", "kg", 12.5, "DOP", "Feria", "18.0_-71.9"),
            listOf("crop", "unit", "price", "currency", "market", "cell").map { d.get(it) })
        wait("DOP 12.5 / kg"); wait(tr("best", "m" to "Feria (DOP 12.5)"))
    }

    @Test
    fun outbreakNearTheFarmShowsOnNearby() {
        fun outbreak(crop: String, key: String, lat: Double, lng: Double) =
            Firebase.firestore.collection("outbreaks").add(mapOf("uid" to "other", "crop" to crop, "problemKey" to key,
                "category" to "fungus", "cell" to Repo.cellOf(lat, lng), "lat" to lat, "lng" to lng, "country" to "DO",
                "day" to Repo.today(), "createdAt" to FieldValue.serverTimestamp()))
        outbreak("beans", "rust", 17.9, -70.9)
        outbreak("rice", "blast", 18.9, -70.9)
        farm(profile(17.85, -70.95))
        click("map")
        wait(tr("mp_title")); wait("Rust")
        // Rust at 17.9, -70.9 is about 7.7 km from 17.85, -70.95, so it shows as "8 km". The rice
        // report a degree north is too far away to show.
        wait("Beans · ${tr("reports", "n" to 1)} · 8 km · ${Repo.today()}")
        assertEquals(0, rule.onAllNodes(hasText("Rice blast")).fetchSemanticsNodes().size)
    }
}
