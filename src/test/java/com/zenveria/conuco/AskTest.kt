/*
 * Walks the Ask screen through three questions: one that fails offline, a dictated one answered by
 * the cloud text model, and a fresh one answered with a source link. Dictation is answered by
 * handing the activity a RESULT_OK with EXTRA_RESULTS. FakeModel.calls then confirms that both
 * answers took the in_cloud route.
 */
package com.zenveria.conuco

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.ai.FakeModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 21: a failed question, a dictated one, a fresh one grounded with its links. */
class AskTest : AppTest() {
    /**
     * Selectable nodes with the same text are left out, so only the button matches.
     */
    private fun send() = rule.onNode(hasText(tr("send")) and !isSelectable()).performScrollTo().performClick()

    @Test
    fun offlineFailsThenDictatedAndFreshAnswers() {
        farm()
        click("ask")
        wait(tr("a_title"))
        // Robolectric's network has no internet, and the phone has no model yet.
        click("ex1")
        wait("Offline, and no model on this phone.")
        setOnline(true)
        FakeModel.queue("Cut the streaked leaves.")
        click("speak")
        val sh = shadowOf(app)
        // The first recognised phrase becomes the question text, which the next wait checks.
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Black streaks?")))
        wait("Black streaks?")
        send()
        wait("Cut the streaked leaves."); wait(tr("src_text_cloud")); wait(tr("listen"))

        FakeModel.queue("Cacao pays 150 a kilo.", listOf("https://a.example/cacao"))
        // The only toggleable node on the screen switches the next question to a fresh one, which
        // comes back grounded with sources.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        type("a_hint", "Cacao price?")
        send()
        wait("Cacao pays 150 a kilo."); wait(tr("src_grounded")); wait(tr("sources"))
        wait("https://a.example/cacao")
        assertEquals(listOf("in_cloud", "in_cloud"), FakeModel.calls)
    }
}
