/*
 * Calls Ai's diagnose, brief and ask directly and checks where each request went and what came
 * back. Each case sets whether the phone model is AVAILABLE and whether the network has internet,
 * queues the replies FakeModel should give, and then compares the result with FakeModel.calls,
 * which lists the route each request took, and with asked, which lists the reasons the consent
 * callback received. Network state set by setOnline lasts until the next setOnline, so the order
 * of steps inside a test matters.
 */
package com.zenveria.conuco

import android.graphics.Bitmap
import com.google.firebase.ai.FakeModel
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A model answer in the JSON the doctor prompt asks for. */
fun dx(problem: String, key: String, conf: Double, action: String) =
    """{"problem":"$problem","problemKey":"$key","category":"fungus","confidence":$conf,"severity":"medium",""" +
        """"signs":"Brown spots","actions":["$action"],"prevent":["Rotate crops"],"is_plant":true}"""

/** Ai called directly, with the model stand-in: where each request goes, and what comes back. */
@RunWith(RobolectricTestRunner::class)
class AiTest {
    private val ai = Ai(RuntimeEnvironment.getApplication())
    /**
     * Holds the reason from each consent request, such as "second_opinion", "no_device" or
     * "cloud_first". An empty list means consent was never asked.
     */
    private val asked = mutableListOf<String>()

    @Before
    fun fresh() = FakeModel.reset()

    /**
     * The callback returns yes on every request, phone marks the on-device model AVAILABLE, and
     * the replies are queued in the order given.
     */
    private fun diagnose(mode: String, yes: Boolean, phone: Boolean, vararg replies: String): Ai.DoctorResult {
        // This helper also resets because one test calls it several times; without the reset, a
        // status, reply or call from the previous run would carry over.
        FakeModel.reset(); asked.clear()
        if (phone) FakeModel.onDeviceStatus = OnDeviceModelStatus.AVAILABLE
        replies.forEach { FakeModel.queue(it) }
        return runBlocking { ai.diagnose(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "beans", "", "en", mode) { r, _ -> asked += r; yes } }
    }

    @Test
    fun modesAskConsentAndRefusalKeepsThePhotoHere() {
        setOnline(true)
        // Private: phone only, never asks.
        var r = diagnose("private", true, true, dx("Rust", "rust", 0.3, "x"))
        // Confidence 0.3 is low, yet private mode neither asks nor looks for another answer.
        assertEquals("on_device" to null, r.first?.source to r.second)
        assertEquals(listOf("on_device"), FakeModel.calls); assertEquals(emptyList<String>(), asked)
        // With no phone model, private mode returns no answer even though the network is up, and
        // the next check shows that no request was made.
        assertNull(diagnose("private", true, false).first)
        assertEquals(emptyList<String>(), FakeModel.calls)
        // Smart: a sure phone answer stands alone; an unsure one asks, and a no keeps it on the phone.
        assertNull(diagnose("smart", true, true, dx("Rust", "rust", 0.9, "x")).second)
        assertEquals(emptyList<String>(), asked)
        r = diagnose("smart", false, true, dx("Rust", "rust", 0.4, "x"))
        assertEquals(listOf("second_opinion"), asked); assertEquals(listOf("on_device"), FakeModel.calls)
        assertNull(r.second)
        // Smart with no phone model: the cloud after a yes.
        r = diagnose("smart", true, false, dx("Rust", "rust", 0.8, "x"))
        assertEquals(listOf("no_device"), asked); assertEquals("in_cloud", r.first?.source)
        // Cloud first refused: the phone answers instead, saying the photo stayed.
        r = diagnose("cloud", false, true, dx("Rust", "rust", 0.8, "x"))
        assertEquals(listOf("cloud_first"), asked); assertEquals(listOf("on_device"), FakeModel.calls)
        assertTrue(r.first!!.why.contains("not sent"))
        // Offline, consent is never asked and nothing leaves.
        setOnline(false)
        assertNull(diagnose("cloud", true, false).first)
        assertEquals(emptyList<String>(), asked); assertEquals(emptyList<String>(), FakeModel.calls)
    }

    @Test
    fun doseInAnswerIsRedactedAndFlagged() {
        val d = diagnose("private", true, true, dx("Blight", "early_blight", 0.8, "Spray 20 ml per litre of water")).first!!
        assertTrue(d.filtered)
        // Only "20 ml per litre" is replaced by the label note, and the words around it stay.
        // filtered records that a change was made, while "Remove leaves" below is left unflagged.
        assertEquals("Spray (dose: follow the label) of water", d.actions[0])
        assertFalse(diagnose("private", true, true, dx("Blight", "early_blight", 0.8, "Remove leaves")).first!!.filtered)
    }

    @Test
    fun briefOnPhoneInCloudOrFromTheFacts() = runBlocking {
        // The same facts take three routes in turn: the phone model, then the cloud text model
        // once the phone model is gone and the network is up, and finally the facts joined with a
        // space when neither is available.
        val facts = listOf("Rain today.", "Do not spray.")
        FakeModel.onDeviceStatus = OnDeviceModelStatus.AVAILABLE
        FakeModel.queue("Rain is coming, so wait.")
        assertEquals(Ai.Brief("Rain is coming, so wait.", "on_device"), ai.brief(facts, "en"))
        FakeModel.reset(); setOnline(true); FakeModel.queue("Wait for dry hours.")
        assertEquals(Ai.Brief("Wait for dry hours.", "text_cloud"), ai.brief(facts, "en"))
        FakeModel.reset(); setOnline(false)
        assertEquals(Ai.Brief("Rain today. Do not spray.", "rules"), ai.brief(facts, "en"))
        // Only calls made since the reset above count, so this shows that the "rules" answer sent
        // no request.
        assertEquals(emptyList<String>(), FakeModel.calls)
    }

    @Test
    fun freshAskIsGroundedWithItsLinks() = runBlocking {
        setOnline(true)
        val links = listOf("https://a.example/beans", "https://b.example/prices")
        FakeModel.queue("Bean prices rose this week.", links)
        // The last argument asks for a fresh answer. The reply keeps the links FakeModel returned,
        // is marked "grounded" and carries the flag true.
        assertEquals(Ai.Reply("Bean prices rose this week.", "grounded", true, links), ai.ask("Bean prices?", "", "en", true))
        assertEquals(listOf("in_cloud"), FakeModel.calls)
    }
}
