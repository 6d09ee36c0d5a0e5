/*
 * Runs onboarding after an anonymous sign-in: the place is found by name or from the last known
 * network location, then crops are picked and Start pressed, which is refused until both a place
 * and a crop are chosen.
 */
package com.zenveria.conuco

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 4–6: the farm's place by name or by location, crops, sample farm, Start. */
class OnboardingTest : AppTest() {
    @Test
    fun searchTownPickCropsAndSampleFarm() {
        signInAnon()
        type("o_search", "jarabacoa")
        click("o_search")
        clickText("Jarabacoa, La Vega (DO)")
        wait(tr("o_found", "p" to "Jarabacoa, La Vega"))
        clickText("Beans"); clickText("Cacao"); click("o_sample")
        click("o_done")
        wait(tr("today"))
        val p = state.profile!!
        // Crops are stored as keys, not as the names shown on the buttons.
        assertEquals(listOf("beans", "cacao"), p.crops)
        assertEquals("DO", p.country)
        // The sample farm writes three plots.
        waitFor { docs("users/${uid()}/plots").size == 3 }
    }

    @Test
    fun startNeedsAPlaceAndACrop() {
        signInAnon()
        clickText("Beans")
        click("o_done")
        wait(tr("o_need"))
        // Beans alone, with no place, is refused and no profile is saved.
        assertNull(state.profile)
    }

    @Test
    fun gpsPicksTheNearestTown() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // A point near Constanza; the GPS button must name that town and no other.
        val loc = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 18.90; longitude = -70.74; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc)
        signInAnon()
        click("o_gps")
        wait(tr("o_found", "p" to "Constanza, La Vega"))
    }
}
