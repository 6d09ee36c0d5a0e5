package com.zenveria.conuco

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.firebase.Firebase
import com.google.firebase.ai.InferenceMode
import com.google.firebase.ai.OnDeviceConfig
import com.google.firebase.ai.ai
import com.google.firebase.ai.ondevice.DownloadStatus
import com.google.firebase.ai.ondevice.FirebaseAIOnDevice
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.PublicPreviewAPI
import com.google.firebase.ai.type.Tool
import com.google.firebase.ai.type.content
import com.google.firebase.remoteconfig.remoteConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * AI client: Gemini Nano on the phone, Gemini in the cloud, and the remote-tunable parameters.
 * A photo reaches the cloud only after a yes from the farmer and while online.
 */
@OptIn(PublicPreviewAPI::class)
class Ai(private val context: Context) {

    /** One diagnosis; every model-written text already passed through Rules.safe. */
    data class Diagnosis(
        val problem: String, val problemKey: String, val category: String,
        val confidence: Double, val severity: String,
        val signs: String, val actions: List<String>, val prevent: List<String>,
        val isPlant: Boolean, val filtered: Boolean,
        val source: String, val why: String,
    )
    data class DoctorResult(val first: Diagnosis?, val second: Diagnosis?)
    data class Brief(val text: String, val source: String)
    data class Reply(val text: String, val source: String, val grounded: Boolean, val links: List<String>)
    data class DownloadState(val status: String, val pct: Int?)

    companion object {
        /** Smart mode offers a cloud second opinion below this on-device confidence. */
        const val SECOND_OPINION_BELOW = 0.7
        /** Confidence given to an answer that could not be read as JSON. */
        const val UNREADABLE_CONFIDENCE = 0.1
        private const val CLOUD_MODEL = "gemini-2.5-flash"

        // Remote Config keys with their defaults; the UI texts are written for these values.
        private val DEFAULTS = mapOf<String, Any>(
            "outbreak_radius_km" to 11.0, "price_window_days" to 21L,
            "outbreak_alert_min" to 2L, "spray_max_wind_kmh" to 15.0,
        )

        // Where a diagnosis ran and why: key to (English, Spanish); {c} is the confidence in %.
        private val WHY = mapOf(
            "private" to ("On this phone: you chose Private, so the photo stays here." to
                "En este teléfono: elegiste Privado, así que la foto no sale de aquí."),
            "smart" to ("On this phone first (Smart mode)." to
                "Primero en este teléfono (modo Inteligente)."),
            "second" to ("In the cloud, with your consent: Gemini Nano was not sure ({c}%)." to
                "En la nube, con tu permiso: Gemini Nano no estaba seguro ({c}%)."),
            "no_device" to ("In the cloud, with your consent: this phone has no on-device model." to
                "En la nube, con tu permiso: este teléfono no tiene modelo local."),
            "cloud" to ("In the cloud, with your consent: you chose Cloud first." to
                "En la nube, con tu permiso: elegiste Nube primero."),
            "kept" to ("On this phone: the photo was not sent to the cloud." to
                "En este teléfono: la foto no se envió a la nube."),
        )
    }

    // ── Remote-tunable parameters ────────────────────────────────────────────
    var outbreakRadiusKm = 11.0
        private set
    var priceWindowDays = 21
        private set
    var outbreakAlertMin = 2
        private set
    /** Highest wind, in km/h, at which spraying is advised. */
    var sprayMaxWind = 15.0
        private set
    /** "defaults" until a Remote Config fetch succeeds, then "remote". */
    var configSource = "defaults"
        private set

    /** Applies Remote Config over the defaults; a failed fetch keeps the defaults. */
    suspend fun loadRemoteConfig() {
        try {
            val rc = Firebase.remoteConfig
            rc.setDefaultsAsync(DEFAULTS).await()
            rc.fetchAndActivate().await()
            // Non-positive values count as unset.
            outbreakRadiusKm = rc.getDouble("outbreak_radius_km").takeIf { it > 0 } ?: outbreakRadiusKm
            priceWindowDays = rc.getLong("price_window_days").toInt().takeIf { it > 0 } ?: priceWindowDays
            outbreakAlertMin = rc.getLong("outbreak_alert_min").toInt().takeIf { it > 0 } ?: outbreakAlertMin
            sprayMaxWind = rc.getDouble("spray_max_wind_kmh").takeIf { it > 0 } ?: sprayMaxWind
            configSource = "remote"
        } catch (e: CancellationException) { throw e } catch (e: Exception) { configSource = "defaults" }
    }

    // ── Connectivity and the on-device model ─────────────────────────────────
    /** True when the active network offers internet. */
    fun online(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return try {
            cm.getNetworkCapabilities(cm.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (e: SecurityException) {
            false // no ACCESS_NETWORK_STATE permission
        }
    }

    /** "available" | "downloadable" | "downloading" | "unavailable". */
    suspend fun modelStatus(): String = try {
        when (FirebaseAIOnDevice.checkStatus()) {
            OnDeviceModelStatus.AVAILABLE -> "available"
            OnDeviceModelStatus.DOWNLOADABLE -> "downloadable"
            OnDeviceModelStatus.DOWNLOADING -> "downloading"
            else -> "unavailable"
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { "unavailable" }

    /** Downloads Gemini Nano; pct is whole megabytes received so far. A failure throws. */
    fun download(): Flow<DownloadState> = FirebaseAIOnDevice.download().mapNotNull { s ->
        when (s) {
            is DownloadStatus.DownloadStarted -> DownloadState("downloading", 0)
            is DownloadStatus.DownloadInProgress ->
                DownloadState("downloading", (s.totalBytesDownloaded / 1_000_000L).toInt())
            is DownloadStatus.DownloadCompleted -> DownloadState("available", null)
            is DownloadStatus.DownloadFailed -> throw s.exception
            else -> null
        }
    }

    private val firebaseAi by lazy { Firebase.ai(backend = GenerativeBackend.googleAI()) }

    private suspend fun nano() = modelStatus() == "available"

    // One request; null when the model fails or says nothing (cancellation still propagates).
    private suspend fun generate(mode: InferenceMode, prompt: String, photo: Bitmap? = null,
                                 search: Boolean = false): GenerateContentResponse? = try {
        val model = firebaseAi.generativeModel(
            modelName = CLOUD_MODEL,
            tools = if (search) listOf(Tool.googleSearch()) else null,
            onDeviceConfig = OnDeviceConfig(mode = mode),
        )
        model.generateContent(content {
            if (photo != null) image(photo)
            text(prompt)
        }).takeIf { !it.text.isNullOrBlank() }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    private fun clean(text: String?, lang: String) = Rules.safe(text.orEmpty().trim(), lang).first
    private fun language(lang: String) = if (lang == "es") "Spanish" else "English"
    private fun why(key: String, lang: String, conf: Double = 0.0) = WHY.getValue(key)
        .let { if (lang == "es") it.second else it.first }.replace("{c}", "${(conf * 100).toInt()}")

    // ── Crop doctor ──────────────────────────────────────────────────────────
    /**
     * mode "private": phone only. "smart": phone first; below SECOND_OPINION_BELOW, or with no
     * model on the phone, the cloud after consent. "cloud": the cloud after consent, else the phone.
     */
    suspend fun diagnose(photo: Bitmap, crop: String, note: String, lang: String, mode: String,
                         askConsent: suspend (String, Double) -> Boolean): DoctorResult {
        val prompt = doctorPrompt(crop, note, lang)
        val phone = nano()
        // Consent is asked only while online, so a yes always lets the photo go.
        suspend fun consent(reason: String, conf: Double) = online() && askConsent(reason, conf)
        suspend fun onPhone(why: String) = if (phone) look(photo, prompt, lang, false, why) else null
        suspend fun inCloud(why: String) = look(photo, prompt, lang, true, why)

        when (mode) {
            "private" -> return DoctorResult(onPhone(why("private", lang)), null)
            "cloud" -> {
                val cloud = if (consent("cloud_first", 0.0)) inCloud(why("cloud", lang)) else null
                return DoctorResult(cloud ?: onPhone(why("kept", lang)), null)
            }
        }
        // Smart, also for any other mode.
        val first = onPhone(why("smart", lang))
            ?: return DoctorResult(if (consent("no_device", 0.0)) inCloud(why("no_device", lang)) else null, null)
        val second = if (first.confidence < SECOND_OPINION_BELOW && consent("second_opinion", first.confidence))
            inCloud(why("second", lang, first.confidence)) else null
        return DoctorResult(first, second)
    }

    private suspend fun look(photo: Bitmap, prompt: String, lang: String, cloud: Boolean, why: String): Diagnosis? {
        val mode = if (cloud) InferenceMode.ONLY_IN_CLOUD else InferenceMode.ONLY_ON_DEVICE
        val r = generate(mode, prompt, photo) ?: return null
        return parseDiagnosis(r.text.orEmpty(), lang, if (cloud) "in_cloud" else "on_device", why)
    }

    private fun doctorPrompt(crop: String, note: String, lang: String) = """
        You are a careful plant doctor helping a small farmer. The photo shows ${Crops.name(crop, "en")}.
        Farmer's note: ${note.replace('\n', ' ').trim().take(300).ifBlank { "none" }}
        Reply with one JSON object only, no other text:
        {"problem": short name, "problemKey": one of ${Crops.PROBLEMS.joinToString(", ") { it.key }},
        "category": one of ${Crops.CATEGORIES.joinToString(", ")}, "confidence": 0 to 1,
        "severity": "low" or "medium" or "high", "signs": what you see,
        "actions": [what to do now], "prevent": [how to prevent it], "is_plant": true or false}
        Write the texts in ${language(lang)}, in plain words. Never give chemical doses.
        If you are not sure, give a low confidence.
    """.trimIndent()

    /** Reads the model's JSON answer; ``` fences and words around it are ignored. */
    internal fun parseDiagnosis(raw: String, lang: String, source: String, why: String): Diagnosis {
        var flagged = false
        fun safe(s: String) = Rules.safe(s, lang).also { if (it.second) flagged = true }.first
        val o = jsonIn(raw)
        if (o == null) {
            // Unreadable: the words themselves become the signs, with low confidence.
            val signs = safe(raw.trim().take(800))
            return Diagnosis(Crops.problemName("other", lang), "other", "unknown", UNREADABLE_CONFIDENCE,
                "low", signs, emptyList(), emptyList(), true, flagged, source, why)
        }
        val name = str(o, "problem")
        val given = str(o, "problemKey").ifBlank { str(o, "problem_key") }
        val key = if (Crops.PROBLEMS.any { it.key == given }) given else Crops.matchProblem(name)
        val category = str(o, "category").lowercase().takeIf { it in Crops.CATEGORIES }
            ?: Crops.problem(key).category
        val severity = str(o, "severity").lowercase().takeIf { it in listOf("low", "medium", "high") } ?: "medium"
        var conf = o.optDouble("confidence", 0.0)
        if (conf > 1 && conf <= 100) conf /= 100 // given as a percentage
        if (conf.isNaN()) conf = 0.0
        val problem = safe(name.ifBlank { Crops.problemName(key, lang) }.take(80))
        val signs = safe(texts(o, "signs").joinToString(" "))
        val actions = texts(o, "actions").take(6).map { safe(it) }
        val prevent = texts(o, "prevent").take(6).map { safe(it) }
        return Diagnosis(problem, key, category, conf.coerceIn(0.0, 1.0), severity, signs, actions, prevent,
            o.optBoolean("is_plant", true), flagged, source, why)
    }

    // The outermost {...} of a reply, or null when there is none that parses.
    private fun jsonIn(raw: String): JSONObject? {
        val a = raw.indexOf('{')
        val b = raw.lastIndexOf('}')
        if (a < 0 || b <= a) return null
        return try { JSONObject(raw.substring(a, b + 1)) } catch (e: Exception) { null }
    }

    private fun str(o: JSONObject, key: String) = if (o.isNull(key)) "" else o.optString(key).trim()

    // A field as non-blank strings, whether the model gave an array or a single string.
    private fun texts(o: JSONObject, key: String): List<String> {
        val arr = o.optJSONArray(key) ?: return listOf(str(o, key)).filter { it.isNotBlank() }
        return (0 until arr.length()).map { if (arr.isNull(it)) "" else arr.optString(it).trim() }
            .filter { it.isNotBlank() }
    }

    // ── Daily brief and questions ────────────────────────────────────────────
    /** A short spoken summary: on the phone, else in the cloud, else the facts themselves. */
    suspend fun brief(facts: List<String>, lang: String): Brief {
        val prompt = "You are a friendly farm advisor talking to a farmer. In ${language(lang)}, " +
            "sum up these facts in 3 to 5 short spoken sentences, most urgent first, " +
            "with no lists or symbols and no chemical doses:\n" + facts.joinToString("\n") { "- $it" }
        if (nano()) generate(InferenceMode.ONLY_ON_DEVICE, prompt)
            ?.let { return Brief(clean(it.text, lang), "on_device") }
        if (online()) generate(InferenceMode.ONLY_IN_CLOUD, prompt)
            ?.let { return Brief(clean(it.text, lang), "text_cloud") }
        return Brief(clean(facts.joinToString(" "), lang), "rules")
    }

    /**
     * fresh: the cloud with Google Search, links being the sources. Otherwise, or when that
     * fails, the phone first, then the cloud. Throws when neither can answer.
     */
    suspend fun ask(q: String, ctx: String, lang: String, fresh: Boolean): Reply {
        val prompt = "You help a small farmer. $ctx\nAnswer in ${language(lang)}, briefly and " +
            "practically. Never give chemical doses.\nQuestion: ${q.trim().take(600)}"
        if (fresh && online()) generate(InferenceMode.ONLY_IN_CLOUD, prompt, search = true)?.let { r ->
            val meta = r.candidates.firstOrNull()?.groundingMetadata
            val links = meta?.groundingChunks.orEmpty().mapNotNull { it.web?.uri }.distinct()
            return Reply(clean(r.text, lang), "grounded", meta != null, links)
        }
        if (nano()) generate(InferenceMode.ONLY_ON_DEVICE, prompt)
            ?.let { return Reply(clean(it.text, lang), "on_device", false, emptyList()) }
        if (online()) generate(InferenceMode.ONLY_IN_CLOUD, prompt)
            ?.let { return Reply(clean(it.text, lang), "text_cloud", false, emptyList()) }
        val es = lang == "es"
        error(if (online()) { if (es) "La IA no respondió. Inténtalo otra vez." else "The AI did not answer. Try again." }
            else if (es) "Sin conexión y sin modelo en el teléfono." else "Offline, and no model on this phone.")
    }
}
