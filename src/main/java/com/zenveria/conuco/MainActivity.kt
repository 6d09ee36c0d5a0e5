/*
 * Hosts the whole app in one Compose activity and implements the Actions interface that every
 * screen calls back into. Firebase auth state drives the flow: the auth listener resets the user
 * fields in appState and loads the profile, and setContent picks sign-in, a spinner, onboarding or
 * the tabbed main UI from those fields. Once a profile exists, startWatching attaches Firestore
 * listeners through repo, keeps their registrations for stopWatching, and feeds weather analysis
 * and community data into appState. Camera, photo picker, speech and location permission are
 * registered as launcher fields and report back through callbacks stored just before each launch.
 */
package com.zenveria.conuco

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.ListenerRegistration
import com.zenveria.conuco.ui.ChatMsg
import com.zenveria.conuco.ui.ConucoTheme
import com.zenveria.conuco.ui.DoctorScreen
import com.zenveria.conuco.ui.AskScreen
import com.zenveria.conuco.ui.AuthScreen
import com.zenveria.conuco.ui.FarmScreen
import com.zenveria.conuco.ui.MarketScreen
import com.zenveria.conuco.ui.NearbyScreen
import com.zenveria.conuco.ui.OnboardingScreen
import com.zenveria.conuco.ui.Pill
import com.zenveria.conuco.ui.SettingsScreen
import com.zenveria.conuco.ui.TodayScreen
import com.zenveria.conuco.ui.cc
import com.zenveria.conuco.ui.windowText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.Locale

/** All app wiring: Firebase, sensors, AI client, collections, actions. The screens read [appState]. */
class MainActivity : ComponentActivity(), Actions {

    /**
     * Shared by the composables and the actions; setContent branches on its fields, so writing to
     * it is how each action changes what is shown.
     */
    internal val appState = AppState()
    /**
     * Assigned in onCreate before any other use; besides AI calls it supplies the tunable numbers
     * used below: spray wind limit, price window, outbreak radius and alert minimum.
     */
    override lateinit var ai: Ai
    private lateinit var weather: Weather
    /**
     * While this is null, every data method below returns early or skips its call, so actions
     * taken then are dropped without a message.
     */
    internal var repo: Repo? = null
    /**
     * Filled by startWatching and emptied by stopWatching; each start must follow a stop, or a
     * second set of listeners would write the same state.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    private var tts: TextToSpeech? = null
    private var authListener: FirebaseAuth.AuthStateListener? = null
    private var photoUri: Uri? = null
    /**
     * One-shot target for the next dictation; the speech launcher clears it after every result,
     * whether or not text came back.
     */
    private var onDictated: ((String) -> Unit)? = null
    /**
     * Callback of the latest useGps request; it is not cleared after use, so each later permission
     * result or location read goes to the last one set.
     */
    private var gpsCb: ((Weather.Place?) -> Unit)? = null

    // chat history lives here so it survives screen switches
    private val chat = mutableStateListOf<ChatMsg>()

    // ---- platform launchers ---------------------------------------------------
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photoUri?.let { appState.photo = Photos.load(this, it) }
    }
    /**
     * A null uri means the picker was cancelled, and the current photo is then kept.
     */
    private val pickPhotoLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) appState.photo = Photos.load(this, uri)
    }
    /**
     * Only the first recognition hypothesis is used; a cancelled recognizer returns no data, so
     * text is null.
     */
    private val speech = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val text = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // The stored callback runs only for real text; the clear on the next line runs in every
        // case so a stale callback never receives a later result.
        if (text != null) onDictated?.invoke(text)
        onDictated = null
    }
    /**
     * On denial the pending GPS callback gets null, so the caller is answered in both cases.
     */
    private val locPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) readLocation() else gpsCb?.invoke(null)
    }

    // ---- lifecycle ------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge makes the app draw under the system bars, which is why the screens below
        // add systemBarsPadding or statusBarsPadding.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // App Check with Play Integrity, installed before the other Firebase calls.
        Firebase.appCheck.installAppCheckProviderFactory(
            PlayIntegrityAppCheckProviderFactory.getInstance()
        )
        // Ai and Weather take the application context so they do not hold on to this activity.
        ai = Ai(applicationContext)
        weather = Weather(applicationContext)
        // Any locale other than Spanish falls back to English, so a French phone starts in "en".
        appState.lang = if (Locale.getDefault().language == "es") "es" else "en"
        // Kept equal to appState.lang, as saveProfile also does, so translated text and the UI
        // language agree.
        Strings.lang = appState.lang
        // Load the remote-tunable params; UI shows the active config source.
        lifecycleScope.launch { ai.loadRemoteConfig(); appState.configSource = ai.configSource }
        // The engine binds asynchronously and its init status is not checked.
        tts = TextToSpeech(this) { /* ready */ }

        // Firebase calls this listener once on registration and again on each sign-in or sign-out;
        // it is removed in onDestroy.
        authListener = FirebaseAuth.AuthStateListener { fa ->
            val u = fa.currentUser
            // Nothing to do for the same user once the profile is loaded.
            if (u?.uid == appState.uid && appState.profileLoaded) return@AuthStateListener
            // The previous user's listeners are removed before the uid changes, so their snapshots
            // cannot write into the new user's state.
            stopWatching()
            // A sign-out gives u == null, which sets uid to null and sends the UI back to
            // AuthScreen.
            appState.uid = u?.uid; appState.anonymous = u?.isAnonymous == true; appState.email = u?.email
            // Clearing profileLoaded shows the spinner until the new user's profile load finishes.
            appState.profile = null; appState.profileLoaded = false
            // A failed profile load counts the same as no profile (Repo.loadProfile gives null):
            // profileLoaded still becomes true, so the UI leaves the spinner and shows onboarding.
            // The profile's language is applied; without a profile nothing is watched yet.
            if (u != null) lifecycleScope.launch { loadProfileAndWatch(u, this@MainActivity) }
        }.also(Firebase.auth::addAuthStateListener)

        // poll connectivity + on-device model status
        lifecycleScope.launch {
            // Runs for the life of the activity, because lifecycleScope cancels it on destroy.
            while (true) {
                // Both values feed the top bar's Wifi icon and Nano pill; the 6 s delay sets how
                // stale they can be.
                appState.online = ai.online()
                appState.nano = ai.modelStatus()
                delay(6_000)
            }
        }

        // Content is set once; what it shows changes through appState and the local tab state.
        setContent {
            ConucoTheme {
                val c = cc
                // Held with remember, not rememberSaveable, so the tab is back on "today" after
                // the activity is recreated.
                var tab by remember { mutableStateOf("today") }

                // rebuild the whole UI when the language changes
                key(appState.lang) {
                    // The order of the branches matters: no uid shows sign-in, a loading profile
                    // shows a spinner, a missing profile shows onboarding, and only then the
                    // tabbed UI.
                    Surface(modifier = Modifier.fillMaxSize(), color = c.surface) {
                        when {
                            appState.uid == null -> Box(Modifier.systemBarsPadding()) { AuthScreen(appState, this@MainActivity) }
                            !appState.profileLoaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = c.green)
                            }
                            appState.profile == null -> Box(Modifier.systemBarsPadding()) { OnboardingScreen(appState, this@MainActivity) }
                            else -> {
                                // Back returns to "today" from any other tab; on "today" the
                                // handler is disabled, so back leaves the app as usual.
                                BackHandler(enabled = tab != "today") { tab = "today" }
                                Scaffold(
                                    topBar = { TopBar(onSettings = { tab = "settings" }) },
                                    bottomBar = {
                                        NavigationBar(containerColor = c.card) {
                                            // "settings" is not in this list; it is reached only
                                            // from the top bar's gear, and no bar item is selected
                                            // while it is open.
                                            listOf(
                                                "today" to Icons.Outlined.WbSunny,
                                                "doctor" to Icons.Outlined.Spa,
                                                "market" to Icons.Outlined.Storefront,
                                                "map" to Icons.Outlined.Radar,
                                                "farm" to Icons.Outlined.MenuBook,
                                                "ask" to Icons.Outlined.Mic,
                                            ).forEach { (id, icon) ->
                                                NavigationBarItem(
                                                    selected = tab == id,
                                                    onClick = { tab = id; stopSpeaking() },
                                                    icon = { Icon(icon, null) },
                                                    label = { Text(tr(id), fontSize = 11.sp, maxLines = 1) },
                                                    colors = NavigationBarItemDefaults.colors(
                                                        selectedIconColor = c.green, selectedTextColor = c.green,
                                                        indicatorColor = c.greenSoft,
                                                    ),
                                                )
                                            }
                                        }
                                    },
                                    containerColor = c.surface,
                                ) { pad ->
                                    Box(Modifier.padding(pad)) {
                                        // Any tab id not listed falls through to TodayScreen.
                                        // AskScreen is given the activity-level chat list, so the
                                        // conversation survives switching tabs.
                                        when (tab) {
                                            "doctor" -> DoctorScreen(appState, this@MainActivity)
                                            "ask" -> AskScreen(appState, this@MainActivity, chat)
                                            "map" -> NearbyScreen(appState, this@MainActivity)
                                            "market" -> MarketScreen(appState, this@MainActivity)
                                            "farm" -> FarmScreen(appState, this@MainActivity)
                                            "settings" -> SettingsScreen(appState, this@MainActivity)
                                            else -> TodayScreen(appState, this@MainActivity)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // dialogs + snackbar overlays
                    appState.consent?.let { consent ->
                        AlertDialog(
                            onDismissRequest = { appState.consent = null; consent.answer.complete(false) },
                            icon = { Icon(Icons.Outlined.Cloud, null, tint = c.cloud) },
                            title = { Text(tr("c_title"), fontWeight = FontWeight.ExtraBold) },
                            text = {
                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // diagnose suspends on consent.answer; confirm, dismiss and
                                    // tapping outside all clear consent and complete the deferred,
                                    // so that coroutine always resumes. The confidence is a
                                    // fraction: 0.62 shows as 62. Any unknown reason uses the
                                    // "c_no_device" text.
                                    Text(when (consent.reason) {
                                        "second_opinion" -> tr("c_second", "c" to (consent.confidence * 100).toInt())
                                        "cloud_first" -> tr("c_cloud_first")
                                        else -> tr("c_no_device")
                                    })
                                    // Appended below every reason.
                                    Text(tr("c_what"), fontSize = 13.sp, color = c.muted)
                                }
                            },
                            confirmButton = {
                                Button(onClick = { appState.consent = null; consent.answer.complete(true) },
                                    colors = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = c.onGreen)) { Text(tr("yes_send")) }
                            },
                            dismissButton = {
                                TextButton(onClick = { appState.consent = null; consent.answer.complete(false) }) { Text(tr("no_keep")) }
                            },
                            containerColor = c.card,
                        )
                    }
                    // The effect is keyed on the message, so a different message restarts the 2.5
                    // s timer, while setting the same string again does not.
                    appState.toast?.let { msg ->
                        LaunchedEffect(msg) { delay(2500); appState.toast = null }
                        // The bottom padding keeps the snackbar above the navigation bar.
                        Box(Modifier.fillMaxSize().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
                            Snackbar(containerColor = c.ink, contentColor = c.bg) { Text(msg) }
                        }
                    }
                }
            }
        }
    }

    // ---- data -----------------------------------------------------------------
    internal fun startWatching() {
        // Every later step depends on repo, so without it nothing is watched.
        val r = repo ?: return
        listeners += r.watchPlots { appState.plots = it }
        listeners += r.watchLog { appState.logs = it }
        listeners += r.watchDiagnoses { appState.diags = it }
        // tasksLoaded turns true on the first task snapshot; addWeatherTasks runs here so it can
        // compare against the full list.
        listeners += r.watchTasks { appState.tasks = it; appState.tasksLoaded = true; addWeatherTasks() }
        // Listeners stay attached without a profile, but weather and community data need its
        // place.
        val p = appState.profile ?: return
        // A cached forecast is analysed first so the screen has data at once, and the network
        // refresh below then replaces it.
        weather.cached(p.lat, p.lng)?.let {
            appState.analysis = Rules.analyse(it, p.crops, ai.sprayMaxWind)
            appState.wxFrom = "cache"
        }
        // Not forced, so weather.get decides whether the cache is still good enough.
        refreshWeather(false)
        // Community data loads once per start, off the main flow.
        lifecycleScope.launch { loadCommunity() }
    }

    /**
     * Removing a registration stops its snapshots; clearing the list lets startWatching begin
     * again from empty.
     */
    private fun stopWatching() { listeners.forEach { it.remove() }; listeners.clear() }

    /**
     * Each load is separate, so one failing does not block the other.
     */
    private suspend fun loadCommunity() {
        val r = repo ?: return
        // The window is twice the configured price days but at least 14: 5 days gives 14, 10 gives
        // 20. On failure older data is kept, and it only becomes empty if nothing was ever loaded,
        // so it leaves null.
        runCatching { appState.prices = r.loadPrices(maxOf(ai.priceWindowDays * 2, 14)) }.onFailure { if (appState.prices == null) appState.prices = emptyList() }
        // Outbreak reports from the last 21 days.
        runCatching { appState.outbreaks = r.loadOutbreaks(21) }.onFailure { if (appState.outbreaks == null) appState.outbreaks = emptyList() }
    }

    /** Pulls the weather for the profile's place; when forced, reloads community data too. */
    override fun refreshWeather(force: Boolean) {
        // Without a profile there is no place to fetch for.
        val p = appState.profile ?: return
        lifecycleScope.launch {
            // A null result leaves the previous analysis and its source as they were.
            weather.get(p.lat, p.lng, ai.online(), force)?.let { res ->
                appState.analysis = Rules.analyse(res.json, p.crops, ai.sprayMaxWind)
                appState.wxFrom = res.from
                // New analysis can bring new recommended tasks for today.
                addWeatherTasks()
            }
            // A forced refresh reloads prices and outbreaks even when the weather call gave
            // nothing.
            if (force) loadCommunity()
        }
    }

    /** Recommended tasks from the weather, deterministic, idempotent by id. */
    private fun addWeatherTasks() {
        // Called both from the tasks listener and after each weather refresh, so it needs repo, an
        // analysis and the loaded task list.
        val r = repo ?: return
        val a = appState.analysis ?: return
        if (!appState.tasksLoaded) return // never add before the full list is loaded
        // Ids are built from today's date, so each kind is added at most once a day and comes back
        // the next day.
        val today = Repo.today()
        // Read from the latest snapshot; ids already there are skipped below, so repeated calls on
        // the same day add nothing.
        val existing = appState.tasks.map { it.id }.toSet()
        val add = mutableListOf<Triple<String, String, String>>() // id, kind, text
        // Only the first spray window becomes a task.
        a.windows.firstOrNull()?.let { add += Triple("w-spray-$today", "spray_window", tr("t_spray", "w" to windowText(it, appState.lang)) ) }
        // The deficit is truncated for the text: 7.8 mm shows as 7.
        if (a.irrigation == "irrigate") add += Triple("w-irr-$today", "irrigate", tr("t_irrigate", "mm" to a.deficit.toInt()))
        if (a.disease == "high") add += Triple("w-scout-$today", "scout_fungus", tr("t_scout"))
        if (a.stormDate != null) add += Triple("w-storm-$today", "drainage", tr("t_drain"))
        // A heat task is added whenever heatMax is set, regardless of how high it is.
        a.heatMax?.let { add += Triple("w-heat-$today", "heat", tr("t_heat", "t" to it)) }
        add.forEach { (id, kind, text) ->
            if (id !in existing) r.upsertTask(id, kind, text, "weather")
        }
    }

    // ---- auth -----------------------------------------------------------------
    override fun signInAnon() {
        // A new anonymous user reaches the UI through the auth listener; only the analytics event
        // is logged here.
        lifecycleScope.launch {
            runCatching { Firebase.auth.signInAnonymously().await(); logEvent("sign_up", "method" to "anonymous") }
                .onFailure { appState.toast = tr("err", "m" to (it.message ?: "")) }
        }
    }

    override fun signInEmail(email: String, pass: String, create: Boolean) {
        // Blank emails and passwords under 6 characters, the Firebase minimum, return without any
        // message.
        if (email.isBlank() || pass.length < 6) return
        lifecycleScope.launch {
            runCatching {
                // Success is handled by the auth listener; only failures are shown here, as a
                // toast.
                if (create) Firebase.auth.createUserWithEmailAndPassword(email, pass).await()
                else Firebase.auth.signInWithEmailAndPassword(email, pass).await()
            }.onFailure { appState.toast = tr("err", "m" to (it.message ?: "")) }
        }
    }

    // ---- onboarding -----------------------------------------------------------
    override suspend fun searchPlace(q: String): List<Weather.Place> = weather.search(q, appState.lang)

    /**
     * The callback is stored first, since both the direct read and the permission result answer it
     * later.
     */
    override fun useGps(cb: (Weather.Place?) -> Unit) {
        gpsCb = cb
        // Coarse location is enough, since the position is rounded anyway before use.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (granted) readLocation() else locPerm.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun readLocation() {
        // Only cached fixes are read; no new location is requested.
        val lm = getSystemService(LocationManager::class.java)
        // Each provider's read is wrapped because it can throw; the newest fix wins. A network fix
        // 10 minutes old beats a GPS fix 2 hours old.
        val loc: Location? = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        // With no cached fix the caller gets null and a toast.
        if (loc == null) { gpsCb?.invoke(null); appState.toast = tr("err", "m" to "location"); return }
        // Rounded with Weather.coarse before it is used or sent anywhere.
        val lat = Weather.coarse(loc.latitude); val lng = Weather.coarse(loc.longitude)
        lifecycleScope.launch {
            // Reverse lookup runs on the IO dispatcher; any network or JSON failure makes r null.
            val r = runCatching {
                val json = withContext(Dispatchers.IO) { weather.reverse(lat, lng, appState.lang) }
                JSONObject(json).optJSONArray("results")?.optJSONObject(0)
            }.getOrNull()
            // The "lat, lng" fallback applies only when r is null; optString gives "" for a
            // missing field, so a result without a name yields an empty name.
            gpsCb?.invoke(Weather.Place(r?.optString("name") ?: "$lat, $lng", r?.optString("admin1") ?: "",
                r?.optString("country_code") ?: "", lat, lng))
        }
    }

    /**
     * Without repo nothing is saved and the UI stays on onboarding.
     */
    override fun finishOnboarding(p: Profile, sample: Boolean) {
        val r = repo ?: return
        r.saveProfile(p)
        // Setting the profile switches setContent to the tabbed UI.
        appState.profile = p
        // The profile is now set, so this attaches listeners and also loads weather and community
        // data.
        startWatching()
        logEvent("onboarding_done", "crops" to p.crops.size.toString())
        // Sample data is seeded in the background after the listeners are attached.
        if (sample) lifecycleScope.launch { seedOnboardingSample(r) }
    }

    // ---- actions, what the screens call ---------------------------------------
    override fun openCamera() {
        // Every capture writes the same cache file, so each new photo replaces the last.
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        val file = File(dir, "leaf.jpg")
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "com.zenveria.conuco.files", file)
        // Kept so the takePhoto result, which only reports success, knows which file to load.
        photoUri = uri
        takePhoto.launch(uri)
    }

    override fun loadSample(file: String) {
        // A missing asset or an undecodable image leaves photo null.
        appState.photo = runCatching { assets.open("samples/$file").use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }

    override fun pickPhoto() {
        // ImageOnly limits the picker to images.
        pickPhotoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /**
     * Stored before launch; the speech launcher invokes it once with the recognized text.
     */
    override fun dictate(onText: (String) -> Unit) {
        onDictated = onText
        // Free-form model in the app language, preferring on-device recognition where offered.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (appState.lang == "es") "es-ES" else "en-US")
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        // launch throws when no recognizer app handles the intent; that case becomes a toast.
        runCatching { speech.launch(intent); logEvent("voice_input", "prefer_offline" to "1") }
            .onFailure { appState.toast = tr("err", "m" to "speech") }
    }

    /**
     * Callers must have set a photo; without one this throws.
     */
    override suspend fun diagnose(crop: String, note: String, mode: String): Ai.DoctorResult {
        val photo = appState.photo ?: error("no photo")
        val lang = appState.lang
        // The lambda asks the user: it publishes a Consent that the dialog in setContent renders
        // and suspends until that dialog completes the answer.
        val result = ai.diagnose(photo, crop, note, lang, mode) { reason, conf ->
            val answer = CompletableDeferred<Boolean>()
            appState.consent = Consent(reason, conf, answer)
            answer.await()
        }
        // The result is a pair: a second opinion present logs "both", else the first result's
        // source, or "none" when both are null.
        val source = if (result.second != null) "both" else result.first?.source ?: "none"
        logEvent("diagnose", "mode" to mode, "source" to source)
        return result
    }

    /**
     * Writes the diagnosis and a matching scout log entry; a missing second opinion is stored as
     * "".
     */
    override fun saveDiagnosis(crop: String, d: Ai.Diagnosis, second: String?) {
        val r = repo ?: return
        r.addDiagnosis(crop, d, second ?: "")
        // The log note shows confidence as a whole percent: 0.834 becomes 83%.
        r.addLog("scout", "${d.problem} (${(d.confidence * 100).toInt()}%) — ${Crops.name(crop, appState.lang)}", 0.0, "", 0.0, "", "doctor")
    }

    override fun addTask(text: String) {
        // Ids come from the current time in milliseconds, so each call creates a new task.
        repo?.upsertTask("doc-${System.currentTimeMillis()}", "doctor", text, "doctor")
    }

    override fun warnNeighbours(crop: String, d: Ai.Diagnosis) {
        val p = appState.profile ?: return
        // The report carries the grid cell from Repo.cellOf for the profile's position, plus the
        // country.
        repo?.addOutbreak(crop, d.problemKey, d.category, Repo.cellOf(p.lat, p.lng), p.country)
        logEvent("outbreak_report", "category" to d.category)
        // Community data reloads after a 1.5 s pause, so the refreshed list can include this
        // report.
        lifecycleScope.launch { delay(1500); loadCommunity() }
    }

    /**
     * Requires a profile (the !! throws without one) and a weather analysis.
     */
    override suspend fun brief(): Ai.Brief {
        val p = appState.profile!!
        val a = appState.analysis ?: error("no weather")
        // Facts are always written in English; the answer language is passed separately to
        // ai.brief.
        val facts = buildList {
            add("Crops: " + p.crops.joinToString(", ") { Crops.name(it, "en") } + ".")
            a.now?.let { add("Now: ${it.temp} C, humidity ${it.rh}%, wind ${it.wind} km/h, rain chance ${it.prob}%.") }
            // If spraying is not fine now, the text names the first safe window, or says none
            // exists within 48 hours.
            add(if (a.okNow) "Spraying conditions are good now." else (
                a.windows.firstOrNull()?.let { "Do not spray now. Next safe spray window: ${windowText(it, "en")}." } ?: "No safe spray window in 48 hours."))
            add("Irrigation: ${a.irrigation} (crops need ${a.cropUse} mm, rain gives ${a.rainEff} mm in 3 days).")
            add("Fungal disease risk: ${a.disease} (${a.wetHours} very humid hours).")
            a.heatMax?.let { add("Heat up to $it C.") }
            appState.outbreaks?.let { o ->
                Repo.alerts(o, p.lat, p.lng, ai.outbreakRadiusKm, ai.outbreakAlertMin, p.crops).firstOrNull()?.let {
                    add("Neighbours reported ${Crops.problemName(it.problemKey, "en")} on ${Crops.name(it.crop, "en")} (${it.n} reports nearby).")
                }
            }
        }
        val out = ai.brief(facts, appState.lang)
        logEvent("brief", "source" to out.source)
        return out
    }

    override fun speak(text: String) {
        // The voice language is set on every call, so it follows the current app language.
        tts?.language = Locale.forLanguageTag(if (appState.lang == "es") "es-ES" else "en-US")
        // Text is cut to 1200 characters; QUEUE_FLUSH replaces whatever is being spoken.
        tts?.speak(text.take(1200), TextToSpeech.QUEUE_FLUSH, null, "conuco")
        logEvent("speak")
    }

    override fun stopSpeaking() { tts?.stop() }

    override fun addPrice(crop: String, unit: String, price: Double, market: String) {
        val p = appState.profile ?: return
        val currency = Crops.currency(p.country)
        // The same cell is stored remotely and in the local row.
        val cell = Repo.cellOf(p.lat, p.lng)
        repo?.addPrice(crop, unit, price, currency, market, p.country, cell)
        // prepend the new price to the local list
        appState.prices = listOf(PriceRow(crop, unit, price, currency, market, cell, Repo.today())) + (appState.prices ?: emptyList())
        appState.toast = tr("thanks")
        logEvent("price_report", "crop" to crop)
    }

    override fun addPlot(name: String, crop: String, area: Double, planted: String?) {
        repo?.addPlot(name, crop, area, planted ?: "")
        logEvent("plot_add", "crop" to crop)
    }

    override fun addLog(kind: String, note: String, qty: Double, money: Double, plotId: String?, via: String?) {
        // The unit is always "" here, and a missing plot is stored as "".
        repo?.addLog(kind, note, qty, "", money, plotId ?: "", via ?: "text")
        // A null via is logged as "text", the same default that is stored.
        logEvent("log_add", "kind" to kind, "via" to (via ?: "text"))
    }

    override fun deleteLog(id: String) { repo?.deleteLog(id) }
    override fun setTaskDone(id: String, done: Boolean) { repo?.setTaskDone(id, done) }

    override suspend fun ask(q: String, fresh: Boolean): Ai.Reply {
        // Requires a profile; the weather part is optional.
        val p = appState.profile!!; val a = appState.analysis
        val crops = p.crops.joinToString(", ") { Crops.name(it, "en") }
        // Region is the text after the last comma of the place: "Town, Province, Country" gives
        // "Country".
        val where = p.place.substringAfterLast(',').trim()
        // Weather is added only when current conditions exist.
        val wx = a?.now?.let { " Weather now: ${it.temp} C, humidity ${it.rh}%." } ?: ""
        val ctx = "Crops: $crops. Region: $where, ${p.country}.$wx"
        val reply = ai.ask(q, ctx, appState.lang, fresh)
        logEvent("ask", "source" to reply.source, "grounded" to if (reply.grounded) "1" else "0")
        return reply
    }

    /**
     * Saves remotely if repo is set, but always updates the local profile.
     */
    override fun saveProfile(p: Profile) {
        repo?.saveProfile(p)
        appState.profile = p
        // Changing the language rebuilds the whole UI via key(appState.lang).
        appState.lang = p.lang
        Strings.lang = p.lang
        // Forced, so weather and community data reload for a possibly new place.
        refreshWeather(true)
        appState.toast = tr("saved")
    }

    override fun downloadNano() {
        lifecycleScope.launch {
            // 0 shows the download as started; while downloading the percent follows the flow, any
            // other status sets it to null.
            appState.downloadPct = 0
            runCatching { ai.download().collect { s -> appState.downloadPct = if (s.status == "downloading") s.pct else null } }
                .onFailure { appState.downloadPct = null; appState.toast = tr("err", "m" to (it.message ?: "download")) }
            // Status is read again after the flow ends or fails.
            appState.nano = ai.modelStatus()
        }
    }

    override fun linkEmail(email: String, pass: String) {
        // Linking needs a signed-in user; with none this returns without a message.
        val u = Firebase.auth.currentUser ?: return
        lifecycleScope.launch { linkEmailCredential(u, email, pass, this@MainActivity) }
    }

    /**
     * Listeners stop first; the auth listener then clears uid and returns the UI to sign-in.
     */
    override fun signOut() { stopWatching(); Firebase.auth.signOut() }
    /**
     * The "saved" toast shows only when seeding does not throw; failures are silent.
     */
    override fun seedSample() { lifecycleScope.launch { runCatching { repo?.seedSample() }.onSuccess { appState.toast = tr("saved") } } }

    // ---- top bar --------------------------------------------------------------
    @Composable
    private fun TopBar(onSettings: () -> Unit) {
        val c = cc
        Row(
            Modifier
                .fillMaxWidth().background(c.card).statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Image(painter = painterResource(R.drawable.ic_launcher_foreground), contentDescription = null,
                modifier = Modifier.size(36.dp).background(c.green, RoundedCornerShape(10.dp)))
            Text("Conuco", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, softWrap = false, maxLines = 1)
            Spacer(Modifier.weight(1f))
            Icon(if (appState.online) Icons.Outlined.Wifi else Icons.Outlined.WifiOff,
                tr(if (appState.online) "online" else "offline"), Modifier.size(20.dp),
                tint = if (appState.online) c.green else c.amber)
            // Green with a check only when the on-device model status is exactly "available".
            Pill(if (appState.nano == "available") "Nano ✓" else "Nano –",
                if (appState.nano == "available") c.green else c.muted,
                if (appState.nano == "available") c.greenSoft else c.surface, Icons.Outlined.Memory)
            // Opens the settings tab through the callback from setContent.
            IconButton(onClick = onSettings) { Icon(Icons.Outlined.Settings, contentDescription = tr("settings")) }
        }
    }

    // ---- analytics ------------------------------------------------------------
    private fun logEvent(name: String, vararg params: Pair<String, String>) {
        // Analytics errors are swallowed, so logging never breaks an action.
        runCatching { Firebase.analytics.logEvent(name) { params.forEach { param(it.first, it.second) } } }
    }

    override fun onDestroy() {
        // Releases the speech engine, detaches Firestore listeners and removes the auth listener
        // before the activity is destroyed.
        tts?.shutdown(); stopWatching(); authListener?.let(Firebase.auth::removeAuthStateListener); super.onDestroy()
    }
}
