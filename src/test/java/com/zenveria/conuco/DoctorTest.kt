/*
 * Drives the crop doctor through the UI: a photo from a sample, the camera or the gallery, then a
 * diagnosis in a chosen mode. The diagnosis is then saved, turned into a task, reported to others
 * as a warning and read aloud. It also checks how photos are scaled down and that the symptom
 * guide takes over when no model can answer. Results are read from AppState, from Firestore under
 * the user's path, from FakeModel.calls and from the last text-to-speech instance.
 */
package com.zenveria.conuco

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.google.firebase.ai.FakeModel
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 12–15: the crop doctor, from a sample photo to the log, the map and the symptom guide. */
class DoctorTest : AppTest() {
    private fun diagnose(sample: String, mode: String) {
        click("doctor"); click("cat_$sample")
        waitFor { state.photo != null } // assets/samples reach the app
        click("m_$mode"); click("diagnose")
    }

    @Test
    fun cameraAndGalleryPhotosAreScaledDownForTheModel() {
        farm(); click("doctor")
        val sh = shadowOf(app)
        fun photo(f: java.io.File, w: Int, h: Int) = f.apply { parentFile!!.mkdirs() }.outputStream()
            .use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("camera")
        val shot = sh.nextStartedActivityForResult.intent
        // The camera is asked to write to a URI under this authority. The test then writes the
        // image to cacheDir/photos/leaf.jpg itself before returning RESULT_OK.
        val out = shot.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.zenveria.conuco.files", out.authority)
        photo(java.io.File(app.cacheDir, "photos/leaf.jpg"), 600, 900)
        sh.receiveResult(shot, Activity.RESULT_OK, Intent())
        waitFor { state.photo != null }
        // A 600×900 photo is scaled so its long side is 768: 900 becomes 768 and 600×768/900 =
        // 512. The gallery's 2000×1000 photo likewise becomes 768×384.
        assertEquals(512 to 768, state.photo!!.width to state.photo!!.height)
        click("gallery")
        val big = java.io.File(app.cacheDir, "big.png").also { photo(it, 2000, 1000) }
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(big)))
        // A photo is already set from the camera, so the wait is on the new width instead.
        waitFor { state.photo!!.width == 768 }
        assertEquals(384, state.photo!!.height)
    }

    @Test
    fun smartSecondOpinionWithConsentThenSaveTaskWarnListen() {
        FakeModel.onDeviceStatus = OnDeviceModelStatus.AVAILABLE
        farm(); setOnline(true)
        // The phone's answer at 0.4 is unsure, so smart mode asks for consent. yes_send then sends
        // the photo, and the cloud's 0.9 answer shows as the second opinion.
        FakeModel.queue(dx("Early blight", "early_blight", 0.4, "Remove sick leaves"))
        FakeModel.queue(dx("Anthracnose", "anthracnose", 0.9, "Prune"))
        diagnose("fungus", "smart")
        click("yes_send")
        wait(tr("second")); wait("Anthracnose"); wait(tr("same")); wait(tr("disagree"))
        // The confidence shown stays at the phone answer's 40%.
        wait("${tr("confidence")}: 40%", substring = true)
        assertEquals(listOf("on_device", "in_cloud"), FakeModel.calls)

        val u = "users/${uid()}"
        click("save_log")
        waitFor { docs("$u/diagnoses").size == 1 && docs("$u/logs").any { it.getString("kind") == "scout" } }
        assertEquals("Anthracnose", docs("$u/diagnoses")[0].getString("secondOpinion"))
        // Beans comes from the default profile's first crop.
        wait(tr("history")); wait("Early blight · Beans · 40%")
        click("add_task")
        waitFor { docs("$u/tasks").any { it.getString("text") == "Remove sick leaves" } }
        wait(tr("warn_note")); click("warn"); wait(tr("warned"))
        assertEquals("early_blight", docs("outbreaks").single().getString("problemKey"))
        click("listen")
        // The spoken text joins the problem, its signs and the first action.
        assertEquals("Early blight. Brown spots. Remove sick leaves",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun privateWithoutModelOrNetworkShowsSymptomGuide() {
        farm(); setOnline(false)
        diagnose("healthy", "private")
        wait(tr("symptoms"))
        click("sym_spots"); click("sym_powder"); click("sym_go")
        val likely = Rules.symptomGuide("beans", setOf("spots", "powder"))
        assertEquals(3, likely.size)
        likely.forEach { wait(Crops.problemName(it, "en")) }
        assertEquals(emptyList<String>(), FakeModel.calls)
    }
}
