/*
 * Checks Repo.board and Repo.alerts on lists built in memory, with no app screen or network
 * involved.
 */
package com.zenveria.conuco

import org.junit.Assert.assertEquals
import org.junit.Test

/** Repo.board and Repo.alerts: what counts as near, recent and best. */
class CommunityRulesTest {
    /**
     * By default a report is in cell "18.0_-70.0", priced in DOP per lb, and made today.
     */
    private fun p(crop: String, price: Double, market: String, ago: Long = 0, cell: String = "18.0_-70.0", cur: String = "DOP", unit: String = "lb") =
        PriceRow(crop, unit, price, cur, market, cell, Repo.daysAgo(ago))

    @Test
    fun boardKeepsTheWindowAndRanksNamedMarkets() {
        val rows = listOf(
            p("beans", 40.0, "A"), p("beans", 60.0, " "), p("beans", 56.0, "B", ago = 21),
            p("beans", 20.0, "A", ago = 22), p("beans", 30.0, "C", ago = 30),
            p("beans", 999.0, "Z", cur = "USD"), p("beans", 999.0, "Z", cell = "18.5_-70.0"),
            p("beans", 10.0, "A", unit = "kg"), p("cassava", 7.0, ""), p("maize", 5.0, "A", ago = 25),
        )
        // Beans per lb keeps 40, 60 and the 56 from 21 days ago. It drops the 22- and 30-day
        // reports, the USD one and the other cell, and 56 is the middle of 40, 56 and 60. The best
        // market is B at 56, because the blank market " " is not ranked. The kg report forms its
        // own row, cassava's only market is blank so it has no best, and maize at 25 days is
        // dropped.
        assertEquals(listOf(
            BoardRow("beans", "lb", 56.0, 3, 40.0, 60.0, 124, "B", 56.0),
            BoardRow("beans", "kg", 10.0, 1, 10.0, 10.0, null, "A", 10.0),
            BoardRow("cassava", "lb", 7.0, 1, 7.0, 7.0, null, null, null),
        ), Repo.board(rows, 18.0, -70.0, 11.0, "DOP", 21))
    }

    @Test
    fun alertsCountNearbyReportsWithMinimumAndCropFilter() {
        val today = Repo.today()
        val o = listOf(
            Outbreak("beans", "rust", "fungus", 18.0, -70.0, Repo.daysAgo(3)),
            Outbreak("beans", "rust", "pest", 18.05, -70.0, today),
            Outbreak("maize", "fall_armyworm", "pest", 18.0, -70.0, today),
            Outbreak("beans", "rust", "fungus", 18.5, -70.0, today),
        )
        val rust = Alert("beans", "rust", "fungus", 2, 2, today)
        val worm = Alert("maize", "fall_armyworm", "pest", 1, 2, today)
        // From 18.02 with an 11 km radius, the beans report at 18.5 (about 53 km away) is left
        // out, so rust counts 2 and the armyworm 1. A minimum of 2 drops the armyworm, and a null
        // or empty crop list filters nothing.
        val at = { min: Int, crops: List<String>? -> Repo.alerts(o, 18.02, -70.0, 11.0, min, crops) }
        assertEquals(listOf(rust), at(2, listOf("beans", "maize")))
        assertEquals(listOf(rust, worm), at(1, null))
        assertEquals(listOf(rust, worm), at(1, emptyList()))
        assertEquals(listOf(worm), at(1, listOf("maize")))
    }
}
