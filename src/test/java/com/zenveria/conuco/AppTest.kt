package com.zenveria.conuco

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.Firebase
import com.google.firebase.ai.FakeModel
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import openmeteo.OpenMeteoServer
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Makes Ai.online() true or false: the active network with or without internet. */
fun setOnline(on: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

/** Launches MainActivity signed out, with the Open-Meteo replacement and a fresh model stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val stands = object : ExternalResource() {
        override fun before() {
            System.setProperty("conuco.openmeteo", OpenMeteoServer.start())
            Firebase.auth.signOut()
            FakeModel.reset()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    val app: MainActivity get() = rule.activity
    val state: AppState get() = rule.activity.appState

    /** Waits until a node with this text (or containing it) exists, then returns it. */
    fun wait(text: String, substring: Boolean = false, ms: Long = 15_000): SemanticsNodeInteraction {
        rule.waitUntil(ms) { shows(hasText(text, substring)) }
        return rule.onAllNodes(hasText(text, substring))[0]
    }

    /**
     * True once a node matches. The test clock lets a coroutine that resumed on a worker thread
     * recompose there; a poll meeting that is refused by Compose and simply counts as not yet.
     */
    private fun shows(m: SemanticsMatcher) = runCatching { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        .getOrElse { if (it is IllegalArgumentException && "multithreaded" in it.message.orEmpty()) false else throw it }

    fun waitFor(ms: Long = 15_000, cond: () -> Boolean) = rule.waitUntil(ms) { cond() }

    /** Clicks the node showing tr(key) (not a text field's label), scrolling to it first. */
    fun click(key: String, vararg vars: Pair<String, Any>) = clickText(tr(key, *vars))

    fun clickText(text: String) {
        val m = hasText(text) and !hasSetTextAction()
        rule.waitUntil(15_000) { shows(m) }
        rule.onAllNodes(m)[0].also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /** Types into the text field labelled tr(key). */
    fun type(key: String, text: String) {
        rule.onNode(hasSetTextAction() and hasText(tr(key))).also { runCatching { it.performScrollTo() } }.performTextInput(text)
    }

    /** Signs in without an account and waits for onboarding. */
    fun signInAnon() {
        click("w_start")
        wait(tr("o_title"))
    }

    /** Signs in without an account and finishes onboarding with this profile through the app. */
    fun farm(p: Profile = Profile("Ana", "en", "DO", "Jarabacoa, La Vega", 19.12, -70.64, listOf("beans", "plantain"), "tarea", true), sample: Boolean = false) {
        signInAnon()
        rule.runOnUiThread { app.finishOnboarding(p, sample) }
        wait(tr("today"))
    }

    fun uid(): String = Firebase.auth.currentUser!!.uid

    /** Documents of a collection path, e.g. "users/{uid}/plots". */
    fun docs(path: String): List<DocumentSnapshot> = runBlocking { Firebase.firestore.collection(path).get().await().documents }
}
