package com.zenveria.conuco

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
    fun createThenWrongPasswordShowsError() {
        val email = "ana${System.nanoTime()}@example.com"
        type("email", email); type("password", "secret1")
        click("w_create")
        wait(tr("o_title"))
        assertEquals(email, state.email)
        rule.runOnUiThread { app.signOut() }
        wait(tr("w_title"))
        type("email", email); type("password", "secret2")
        click("w_signin")
        wait(tr("err", "m" to ""), substring = true)
        assertNull(state.uid)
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
