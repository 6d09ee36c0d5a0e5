/*
 * Works the settings screen: saving a profile edited in Spanish, downloading the on-device model
 * after a failed try, and linking an e-mail to an anonymous account before adding the sample farm
 * and signing out. The model's status is set through FakeModel. Saved profiles are read back from
 * the users collection.
 */
package com.zenveria.conuco

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.ai.FakeModel
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 22–24: the profile, the on-device model, the account. */
class SettingsTest : AppTest() {
    private fun settings() {
        rule.onNodeWithContentDescription(tr("settings")).performClick()
        wait(tr("s_title"))
    }

    /**
     * Scrolls before clicking, as rows further down may start off screen.
     */
    private fun tap(text: String) = wait(text).performScrollTo().performClick()
    /**
     * Requiring a set-text action picks the editable field, not a plain label with the same words.
     */
    private fun replace(key: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(tr(key))).performScrollTo().performTextReplacement(text)

    @Test
    fun savesProfileInSpanish() {
        farm(); settings()
        tap("Español")
        replace("o_name", "Rosa")
        type("o_search", "Constanza")
        // The search field and its button carry the same text; excluding the editable node hits
        // the button.
        rule.onNode(hasText(tr("o_search")) and !hasSetTextAction()).performScrollTo().performClick()
        tap("Constanza, La Vega (DO)")
        // The language changes only on save, so before then cacao is found by its English name.
        tap(Crops.name("cacao", "en"))
        // The only toggle on the screen; turning it off is what makes shareOutbreaks false below.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("save")
        wait("Hoy"); wait("Ajustes"); wait("Constanza, La Vega")
        val d = docs("users").first { it.id == uid() }
        assertEquals("es", d.getString("lang"))
        assertEquals("Rosa", d.getString("name"))
        assertEquals("Constanza, La Vega", d.getString("place"))
        // cacao comes after the crops the profile already had.
        assertEquals(listOf("beans", "plantain", "cacao"), d.get("crops"))
        assertEquals(false, d.getBoolean("shareOutbreaks"))
    }

    @Test
    fun downloadFailsThenSucceeds() {
        farm(); settings()
        wait(tr("s_rc", "src" to "remote"))
        FakeModel.onDeviceStatus = OnDeviceModelStatus.UNAVAILABLE
        // With UNAVAILABLE the stubbed download fails, so the screen reports s_none.
        click("s_download")
        wait(tr("s_none"))
        waitFor { state.toast == null } // the snackbar covers the buttons below it
        FakeModel.onDeviceStatus = OnDeviceModelStatus.DOWNLOADABLE
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // With DOWNLOADABLE the download runs to completion, leaving the model available.
        click("s_download")
        wait(tr("s_ready")); wait("Nano ✓")
    }

    @Test
    fun linksEmailAddsSampleAndSignsOut() {
        // The auth accounts live in one instance for the whole process, so a timestamped address
        // cannot clash with another test's.
        val taken = "taken${System.nanoTime()}@example.com"
        rule.runOnUiThread { app.signInEmail(taken, "secret1", true) }
        wait(tr("o_title"))
        rule.runOnUiThread { app.signOut() }
        farm(); settings()
        wait(tr("s_anon"))
        type("email", taken); type("password", "secret1")
        // Linking an address that is already taken fails, and the user stays anonymous.
        click("s_link")
        wait(tr("err", "m" to ""), substring = true)
        assertTrue(state.anonymous)
        waitFor { state.toast == null }
        val email = "ana${System.nanoTime()}@example.com"
        replace("email", email)
        click("s_link")
        // After a successful link the address shows as plain text, outside any field.
        waitFor { rule.onAllNodes(hasText(email) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        click("o_sample")
        waitFor { docs("users/${uid()}/plots").size == 3 && state.toast == null }
        click("s_signout")
        wait(tr("w_title"))
    }
}
