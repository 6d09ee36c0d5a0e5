/*
 * Runs the welcome screen against Firebase Auth in four cases: starting without an account,
 * creating an e-mail account and signing back in, recreating the activity, and refusing a short
 * password. Every test begins signed out and reads the outcome from AppState.
 */
package com.zenveria.conuco

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Jobs 1–3: the welcome screen, start without an account, e-mail accounts. */
class AuthTest : AppTest() {
    @Test
    fun startsSignedOutAndStartLeadsToOnboarding() {
        wait(tr("w_title")); wait(tr("w_sub")); wait(tr("w_privacy"))
        signInAnon()
        assertEquals(true, state.anonymous)
    }

    @Test
    fun createThenSignInBackToTheSavedFarmInItsLanguage() {
        // nanoTime makes the address new on each run, so creating the account does not run into
        // one left from an earlier run.
        val email = "ana${System.nanoTime()}@example.com"
        type("email", email); type("password", "secret1")
        click("w_create")
        wait(tr("o_title"))
        assertEquals(email, state.email)
        rule.runOnUiThread { app.finishOnboarding(Profile("Ana", "es", "DO", "Moca, Espaillat", 19.39, -70.52, listOf("cacao"), "tarea", true), false) }
        wait(tr("today"))
        rule.runOnUiThread { app.signOut() }
        wait(tr("w_title"))
        // secret2 is the wrong password, so sign-in must fail with the error toast and leave uid
        // null.
        type("email", email); type("password", "secret2")
        click("w_signin")
        wait(tr("err", "m" to ""), substring = true)
        assertNull(state.uid)
        rule.waitUntil(5_000) { state.toast == null }
        rule.onNode(hasSetTextAction() and hasText(tr("password"))).performTextClearance()
        type("password", "secret1")
        click("w_signin")
        // "Hoy" appears only if the saved "es" language came back with the farm.
        wait("Hoy")
        assertEquals("es", state.lang)
    }

    @Test
    fun aRecreatedActivityLeavesTheOldOneBehind() {
        // The old AppState is kept here. After the recreate and a sign-in, it still has no uid.
        val old = state
        rule.activityRule.scenario.recreate()
        signInAnon()
        assertNull(old.uid)
    }

    @Test
    fun shortPasswordDoesNothing() {
        type("email", "x@example.com"); type("password", "12345")
        click("w_create")
        rule.waitForIdle()
        assertNull(state.uid)
        assertNull(state.toast)
    }
}
