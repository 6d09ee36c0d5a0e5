/*
 * Turns a text key, plus optional named values, into the string a screen shows in Spanish or
 * English. Screens call tr, which forwards to Strings.t. Strings.t reads the shared lang field on
 * every call, picks one of two fixed maps, resolves the key with a fallback chain, and then swaps
 * each {name} placeholder for its value. Because lang is one global variable, changing it affects
 * every later lookup anywhere in the app. Strings that were already built keep the language they
 * were made in. Callers pass the same placeholder names whichever language is active.
 */
package com.zenveria.conuco

/** Shorthand the screens use: [Strings.t] in the current language. */
fun tr(key: String, vararg vars: Pair<String, Any>): String = Strings.t(key, *vars)

/**
 * UI texts in Spanish (the default) and English. Keys missing from the
 * chosen language fall back to English, then to the key itself.
 */
object Strings {
    // The language switch that every call to t reads, starting as Spanish. The check is an exact
    // string comparison, so only "es" selects Spanish: "en", "ES", "es-DO" or any other value
    // selects the English map. Nothing in this object watches this field or reports when it
    // changes. Any text already produced stays as it was until its caller asks for it again.
    var lang = "es"

    // Looks up the text for the current language and fills in {name} placeholders.
    fun t(key: String, vararg vars: Pair<String, Any>): String {
        // The comparison is case-sensitive and needs the whole value to match, so only the exact
        // string "es" picks ES. When English is chosen, the first lookup and the English fallback
        // on the next line read the same map. A key missing from EN therefore drops straight
        // through to the key itself.
        val map = if (lang == "es") ES else EN
        // Both maps only hold non-null values, so the elvis operators act only when a key is
        // absent, never on a stored value. Example: with lang "es", "spray" gives "Fumigar". A key
        // found only in EN gives the English text. An unknown key such as "foo" comes back as
        // "foo". The result is never null, so a typo in a key shows up on screen as the raw key
        // instead of failing.
        var s = map[key] ?: EN[key] ?: key
        // Pairs are applied in the order given, each one replacing every occurrence of its
        // placeholder in the text built so far. A placeholder with no matching pair stays literal.
        // For example, t("spray_next", "when" to "14:00") gives "Next window: 14:00 ({h} h)".
        // Pairs whose name is not in the text change nothing. If a substituted value itself
        // contains a later pair's "{name}", that later pair replaces it too. Values go through
        // toString with no formatting, so a Double 2.0 prints "2.0" and any rounding must happen
        // before the call.
        vars.forEach { (k, v) -> s = s.replace("{$k}", v.toString()) }
        // Worked example in Spanish: "alert_line" with p to "Roya", c to "café", n to 3 and km to
        // 11 yields "Roya en café: 3 reportes a menos de 11 km". The same call in English yields
        // "Roya on café: 3 reports within 11 km", because only the template changes while the
        // values stay as passed. The caller is responsible for translating any value that is
        // itself a word.
        return s
    }

    /**
     * With mapOf, a key written twice keeps its last value and gives no warning. Placeholder names
     * here must match the Spanish entry for the same key, because callers pass one set of names
     * for both languages. The "hello" text expects {part} to be filled with the already translated
     * "morning", "afternoon" or "evening" word: English gives "Good morning"; in Spanish the
     * greeting's gender differs ("Buenos días", "Buenas tardes"), so each part holds the whole
     * greeting. The 11 km area, the 21-day window and the 48 h spray window are written into
     * the texts themselves. If the values elsewhere change, the texts in both maps have to change
     * with them.
     */
    private val EN = mapOf(
        // Navigation
        "today" to "Today", "doctor" to "Doctor", "market" to "Market",
        "map" to "Nearby", "farm" to "Farm", "ask" to "Ask", "settings" to "Settings",
        "online" to "Online", "offline" to "Offline",
        "nano_available" to "Gemini Nano ready", "nano_downloadable" to "Gemini Nano: download",
        "nano_downloading" to "Gemini Nano: downloading", "nano_unavailable" to "No on-device model",
        // Welcome
        "w_title" to "Diagnose crops, plan the day, sell better.",
        "w_sub" to "Conuco works on your phone first: Gemini Nano reads plant photos on the device, the weather becomes clear decisions, and your farm log works with no signal.",
        "w_start" to "Start without an account", "w_signin" to "Sign in", "w_create" to "Create account",
        "email" to "Email", "password" to "Password",
        "w_privacy" to "No photos are stored. Shared prices and outbreak dots have no names and only an 11 km area.",
        // Onboarding
        "o_title" to "Set up your conuco",
        "o_place" to "Where is your farm?", "o_search" to "Search a town", "o_gps" to "Use my location",
        "o_found" to "Farm area: {p}", "o_crops" to "What do you grow?",
        "o_name" to "Your first name (optional)", "o_sample" to "Add a sample farm",
        "o_done" to "Start", "o_need" to "Choose a place and at least one crop.",
        // Today
        "hello" to "Good {part}", "morning" to "morning", "afternoon" to "afternoon", "evening" to "evening",
        "humidity" to "Humidity", "wind" to "Wind", "rain" to "Rain",
        "updated" to "Forecast {ago}", "cached" to "Saved forecast (offline)",
        "wx_none" to "No forecast yet. Connect once to load it.",
        "spray" to "Spraying", "spray_ok" to "Good conditions now",
        "spray_next" to "Next window: {when} ({h} h)", "spray_none" to "No safe window in 48 h",
        "b_wind" to "wind {v} km/h", "b_rain" to "{v} mm rain in 6 h",
        "b_heat" to "{v} °C too hot", "b_dark" to "outside daylight",
        "water" to "Watering", "irrigate" to "Water your crops", "light" to "A light watering is enough",
        "skip" to "No need to water", "water_d" to "3 days: crops use {u} mm, rain gives {r} mm",
        "fungus" to "Fungus risk", "low" to "Low", "medium" to "Medium", "high" to "High",
        "fungus_d" to "{h} very humid hours", "heat" to "Heat up to {t} °C. Water early.",
        "storm" to "Heavy rain ({mm} mm) on {d}. Clear drains.",
        "brief" to "Explain my day", "thinking" to "Thinking…", "listen" to "Listen", "stop" to "Stop",
        "tasks" to "Today's to-do", "no_tasks" to "Nothing urgent. Good day to scout.",
        "alerts" to "Alerts near you", "alert_line" to "{p} on {c}: {n} reports within {km} km",
        "t_spray" to "Spray only in the window: {w}", "t_irrigate" to "Water: about {mm} mm short",
        "t_scout" to "Check leaves for fungus (humid days)", "t_drain" to "Clear drains before heavy rain",
        "t_heat" to "Water early: heat up to {t} °C",
        // Doctor
        "d_title" to "Crop doctor", "d_sub" to "Take a clear photo of one sick leaf, in daylight.",
        "camera" to "Camera", "gallery" to "Gallery", "d_note" to "What do you see? (optional)",
        "privacy" to "Privacy",
        "m_private" to "Private", "m_private_d" to "Only on this phone",
        "m_smart" to "Smart", "m_smart_d" to "Phone first, cloud if you agree",
        "m_cloud" to "Cloud first", "m_cloud_d" to "Asks before sending",
        "diagnose" to "Diagnose", "d_busy" to "Looking at the leaf…",
        "confidence" to "Confidence", "signs" to "What I see", "do_now" to "Do now",
        "prevent" to "Prevent it",
        "expert" to "Show this to an extension officer or agronomist before spending money.",
        "filtered" to "Some text was removed: Conuco never gives chemical doses.",
        "not_plant" to "I could not see a plant. Try one leaf filling the photo.",
        "second" to "Second opinion (cloud)", "agree" to "Both opinions agree.",
        "disagree" to "The opinions differ: ask an expert.",
        "save_log" to "Save to log", "saved" to "Saved", "add_task" to "Add to-do",
        "warn" to "Warn neighbours", "warned" to "Shared on the map. Thank you.",
        "warn_note" to "Shares only crop, problem and an 11 km area.",
        "symptoms" to "No AI right now. Use the symptom guide:", "sym_go" to "Show likely problems",
        "sym_yellow" to "Yellow leaves", "sym_spots" to "Spots", "sym_powder" to "Powder / rust",
        "sym_streaks" to "Long streaks", "sym_wilt" to "Wilting", "sym_holes" to "Holes",
        "sym_curl" to "Curled leaves", "sym_mosaic" to "Mosaic", "sym_rot" to "Rot", "sym_insects" to "Insects",
        "history" to "Past diagnoses",
        "why" to "Where the AI ran, and why", "c_title" to "Send this photo to the cloud?",
        "c_second" to "Gemini Nano is not sure ({c}%). A larger model in the cloud can look again.",
        "c_no_device" to "This phone has no on-device model. The cloud model can read the photo.",
        "c_cloud_first" to "You chose Cloud first. A larger model in the cloud will read the photo.",
        "samples" to "Sample photos:",
        "c_what" to "Sent: the resized photo (no location or phone data), the crop and your note. Conuco stores nothing.",
        "yes_send" to "Yes, send it", "no_keep" to "No, keep it here",
        "src_on_device" to "On this phone", "src_in_cloud" to "Cloud · with consent", "src_text_cloud" to "Cloud",
        "same" to "= same as before", "src_grounded" to "Cloud + Google Search", "src_rules" to "Rules · no AI",
        // Market
        "mk_title" to "Market prices near you",
        "mk_sub" to "Median of farmer reports, last {d} days, within {km} km.",
        "mk_none" to "No prices near you yet.", "reports" to "{n} reports", "best" to "Best: {m}",
        "report_price" to "Report a price", "price" to "Price", "unit" to "Unit",
        "market_name" to "Market or buyer", "share" to "Share", "thanks" to "Thank you!",
        // Map
        "mp_title" to "Plant problems near you",
        "mp_sub" to "Last 21 days. Each dot is an 11 km area, never a farm.",
        "mp_none" to "No reports near you.",
        // Farm
        "f_title" to "My farm", "plots" to "Plots", "add_plot" to "Add plot",
        "name" to "Name", "area" to "Area", "planted" to "Planted (YYYY-MM-DD)", "save" to "Save", "cancel" to "Cancel",
        "log" to "Farm log", "add_log" to "Add to the log", "note" to "Note", "qty" to "Quantity",
        "money" to "Money", "spent" to "Spent this month", "earned" to "Earned this month",
        "pending" to "waiting to sync", "dictate" to "Dictate",
        "k_plant" to "Planted", "k_water" to "Watered", "k_fertilize" to "Fertilised",
        "k_spray" to "Sprayed", "k_scout" to "Scouted", "k_weed" to "Weeded",
        "k_harvest" to "Harvested", "k_sell" to "Sold", "k_other" to "Other",
        // Ask
        "a_title" to "Ask Conuco", "a_sub" to "Ask by voice or text.",
        "a_hint" to "Your question", "send" to "Ask", "speak" to "Speak",
        "fresh" to "Fresh answer with Google Search (cloud)", "sources" to "Sources",
        "ex1" to "My plantain leaves have black streaks. What do I do?",
        "ex2" to "How do I stop fall armyworm in maize without chemicals?",
        "ex3" to "Cacao price this week in the Dominican Republic?",
        // Settings
        "s_title" to "Settings", "language" to "Language",
        "s_share" to "Allow outbreak warnings", "s_ai" to "On-device AI",
        "s_download" to "Download Gemini Nano", "s_ready" to "Gemini Nano is ready.",
        "s_none" to "This phone has no Gemini Nano. Conuco uses the cloud after asking, or the symptom guide.",
        "s_rc" to "Live settings: {src}", "s_anon" to "Using Conuco without an account.",
        "s_link" to "Save my farm to an email account", "s_signout" to "Sign out",
        // Shared labels
        "cat_fungus" to "Fungus", "cat_bacteria" to "Bacteria", "cat_virus" to "Virus",
        "cat_pest" to "Pest", "cat_nutrient" to "Nutrients", "cat_water" to "Water",
        "cat_healthy" to "Healthy", "cat_unknown" to "Unknown",
        "sev_low" to "Mild", "sev_medium" to "Moderate", "sev_high" to "Severe",
        "err" to "Something went wrong: {m}",
        // Units and area words
        "unit_lb" to "pound", "unit_kg" to "kg", "unit_quintal" to "quintal",
        "unit_unit" to "unit", "unit_bunch" to "bunch", "unit_sack" to "sack",
        "unit_dozen" to "dozen", "unit_box" to "box",
        "area_tarea" to "tareas", "area_ha" to "ha", "area_acre" to "acres", "area_m2" to "m²"
    )

    // Spanish texts, used only while lang is exactly "es". A key left out here still shows, but in
    // English, through the fallback in t. A key that exists here but not in EN shows as the raw
    // key once English is chosen. That makes EN the map every key must be in. Placeholder names
    // must match EN's for the same key. If they do not, the Spanish placeholder is left
    // unreplaced, because callers pass a single set of names. Here "hello" is just "{part}", so
    // the whole greeting comes from the morning, afternoon or evening entry the caller passes in.
    private val ES = mapOf(
        // Navigation
        "today" to "Hoy", "doctor" to "Doctor", "market" to "Mercado",
        "map" to "Cerca", "farm" to "Finca", "ask" to "Pregunta", "settings" to "Ajustes",
        "online" to "En línea", "offline" to "Sin señal",
        "nano_available" to "Gemini Nano listo", "nano_downloadable" to "Gemini Nano: descargar",
        "nano_downloading" to "Gemini Nano: descargando", "nano_unavailable" to "Sin modelo local",
        // Welcome
        "w_title" to "Diagnostica tus cultivos, planifica el día, vende mejor.",
        "w_sub" to "Conuco trabaja primero en tu teléfono: Gemini Nano mira las fotos de tus plantas en el dispositivo, el clima se vuelve decisiones claras y tu libreta funciona sin señal.",
        "w_start" to "Empezar sin cuenta", "w_signin" to "Entrar", "w_create" to "Crear cuenta",
        "email" to "Correo", "password" to "Contraseña",
        "w_privacy" to "No guardamos fotos. Precios y puntos de brotes compartidos no tienen nombres y solo indican una zona de 11 km.",
        // Onboarding
        "o_title" to "Prepara tu conuco",
        "o_place" to "¿Dónde está tu finca?", "o_search" to "Buscar un pueblo", "o_gps" to "Usar mi ubicación",
        "o_found" to "Zona de la finca: {p}", "o_crops" to "¿Qué siembras?",
        "o_name" to "Tu nombre (opcional)", "o_sample" to "Agregar una finca de ejemplo",
        "o_done" to "Empezar", "o_need" to "Elige un lugar y al menos un cultivo.",
        // Today
        "hello" to "{part}", "morning" to "Buenos días", "afternoon" to "Buenas tardes", "evening" to "Buenas noches",
        "humidity" to "Humedad", "wind" to "Viento", "rain" to "Lluvia",
        "updated" to "Pronóstico {ago}", "cached" to "Pronóstico guardado (sin señal)",
        "wx_none" to "Aún no hay pronóstico. Conéctate una vez.",
        "spray" to "Fumigar", "spray_ok" to "Buenas condiciones ahora",
        "spray_next" to "Próxima ventana: {when} ({h} h)", "spray_none" to "Sin ventana segura en 48 h",
        "b_wind" to "viento {v} km/h", "b_rain" to "{v} mm de lluvia en 6 h",
        "b_heat" to "{v} °C demasiado calor", "b_dark" to "fuera de horas de luz",
        "water" to "Riego", "irrigate" to "Riega tus cultivos", "light" to "Basta un riego ligero",
        "skip" to "No hace falta regar", "water_d" to "3 días: los cultivos usan {u} mm, la lluvia da {r} mm",
        "fungus" to "Riesgo de hongos", "low" to "Bajo", "medium" to "Medio", "high" to "Alto",
        "fungus_d" to "{h} horas muy húmedas", "heat" to "Calor hasta {t} °C. Riega temprano.",
        "storm" to "Lluvia fuerte ({mm} mm) el {d}. Limpia drenajes.",
        "brief" to "Explícame el día", "thinking" to "Pensando…", "listen" to "Escuchar", "stop" to "Parar",
        "tasks" to "Tareas de hoy", "no_tasks" to "Nada urgente. Buen día para recorrer.",
        "alerts" to "Alertas cerca de ti", "alert_line" to "{p} en {c}: {n} reportes a menos de {km} km",
        "t_spray" to "Fumiga solo en la ventana: {w}", "t_irrigate" to "Riega: faltan unos {mm} mm",
        "t_scout" to "Revisa hongos en las hojas (días húmedos)", "t_drain" to "Limpia drenajes antes de la lluvia fuerte",
        "t_heat" to "Riega temprano: calor hasta {t} °C",
        // Doctor
        "d_title" to "Doctor de cultivos", "d_sub" to "Toma una foto clara de una hoja enferma, con luz de día.",
        "camera" to "Cámara", "gallery" to "Galería", "d_note" to "¿Qué ves? (opcional)",
        "privacy" to "Privacidad",
        "m_private" to "Privado", "m_private_d" to "Solo en este teléfono",
        "m_smart" to "Inteligente", "m_smart_d" to "Teléfono primero, nube si aceptas",
        "m_cloud" to "Nube primero", "m_cloud_d" to "Pregunta antes de enviar",
        "diagnose" to "Diagnosticar", "d_busy" to "Mirando la hoja…",
        "confidence" to "Confianza", "signs" to "Lo que veo", "do_now" to "Haz ahora",
        "prevent" to "Para prevenirlo",
        "expert" to "Muestra esto a un extensionista o agrónomo antes de gastar dinero.",
        "filtered" to "Se quitó texto: Conuco nunca da dosis de químicos.",
        "not_plant" to "No vi una planta. Prueba con una hoja que llene la foto.",
        "second" to "Segunda opinión (nube)", "agree" to "Las dos opiniones coinciden.",
        "disagree" to "Las opiniones no coinciden: consulta a un experto.",
        "save_log" to "Guardar en la libreta", "saved" to "Guardado", "add_task" to "Agregar tarea",
        "warn" to "Avisar a los vecinos", "warned" to "Compartido en el mapa. ¡Gracias!",
        "warn_note" to "Solo comparte cultivo, problema y una zona de 11 km.",
        "symptoms" to "No hay IA ahora. Usa la guía de síntomas:", "sym_go" to "Ver problemas probables",
        "sym_yellow" to "Hojas amarillas", "sym_spots" to "Manchas", "sym_powder" to "Polvo / roya",
        "sym_streaks" to "Rayas largas", "sym_wilt" to "Marchitez", "sym_holes" to "Huecos",
        "sym_curl" to "Hojas enrolladas", "sym_mosaic" to "Mosaico", "sym_rot" to "Pudrición", "sym_insects" to "Insectos",
        "history" to "Diagnósticos anteriores",
        "why" to "Dónde trabajó la IA y por qué", "c_title" to "¿Enviar esta foto a la nube?",
        "c_second" to "Gemini Nano no está seguro ({c}%). Un modelo más grande en la nube puede mirar otra vez.",
        "c_no_device" to "Este teléfono no tiene modelo local. El modelo en la nube puede leer la foto.",
        "c_cloud_first" to "Elegiste Nube primero. Un modelo más grande en la nube leerá la foto.",
        "samples" to "Fotos de ejemplo:",
        "c_what" to "Se envía: la foto reducida (sin ubicación ni datos del teléfono), el cultivo y tu nota. Conuco no guarda nada.",
        "yes_send" to "Sí, enviarla", "no_keep" to "No, dejarla aquí",
        "src_on_device" to "En este teléfono", "src_in_cloud" to "Nube · con tu permiso", "src_text_cloud" to "Nube",
        "same" to "= igual que antes", "src_grounded" to "Nube + Búsqueda de Google", "src_rules" to "Reglas · sin IA",
        // Market
        "mk_title" to "Precios cerca de ti",
        "mk_sub" to "Mediana de reportes de agricultores, últimos {d} días, a menos de {km} km.",
        "mk_none" to "Aún no hay precios cerca.", "reports" to "{n} reportes", "best" to "Mejor: {m}",
        "report_price" to "Reportar un precio", "price" to "Precio", "unit" to "Unidad",
        "market_name" to "Mercado o comprador", "share" to "Compartir", "thanks" to "¡Gracias!",
        // Map
        "mp_title" to "Problemas de plantas cerca",
        "mp_sub" to "Últimos 21 días. Cada punto es una zona de 11 km, nunca una finca.",
        "mp_none" to "No hay reportes cerca.",
        // Farm
        "f_title" to "Mi finca", "plots" to "Parcelas", "add_plot" to "Agregar parcela",
        "name" to "Nombre", "area" to "Área", "planted" to "Sembrada (AAAA-MM-DD)", "save" to "Guardar", "cancel" to "Cancelar",
        "log" to "Libreta de finca", "add_log" to "Anotar en la libreta", "note" to "Nota", "qty" to "Cantidad",
        "money" to "Dinero", "spent" to "Gastado este mes", "earned" to "Ganado este mes",
        "pending" to "por sincronizar", "dictate" to "Dictar",
        "k_plant" to "Sembré", "k_water" to "Regué", "k_fertilize" to "Aboné",
        "k_spray" to "Fumigué", "k_scout" to "Revisé", "k_weed" to "Desyerbé",
        "k_harvest" to "Coseché", "k_sell" to "Vendí", "k_other" to "Otro",
        // Ask
        "a_title" to "Pregúntale a Conuco", "a_sub" to "Pregunta con la voz o escribiendo.",
        "a_hint" to "Tu pregunta", "send" to "Preguntar", "speak" to "Hablar",
        "fresh" to "Respuesta actual con Búsqueda de Google (nube)", "sources" to "Fuentes",
        "ex1" to "Las hojas de mi plátano tienen rayas negras. ¿Qué hago?",
        "ex2" to "¿Cómo controlo el gusano cogollero sin químicos?",
        "ex3" to "¿Precio del cacao esta semana en República Dominicana?",
        // Settings
        "s_title" to "Ajustes", "language" to "Idioma",
        "s_share" to "Permitir avisos de brotes", "s_ai" to "IA en el teléfono",
        "s_download" to "Descargar Gemini Nano", "s_ready" to "Gemini Nano está listo.",
        "s_none" to "Este teléfono no tiene Gemini Nano. Conuco usa la nube después de preguntar, o la guía de síntomas.",
        "s_rc" to "Ajustes en vivo: {src}", "s_anon" to "Usas Conuco sin cuenta.",
        "s_link" to "Guardar mi finca en una cuenta de correo", "s_signout" to "Cerrar sesión",
        // Shared labels
        "cat_fungus" to "Hongo", "cat_bacteria" to "Bacteria", "cat_virus" to "Virus",
        "cat_pest" to "Plaga", "cat_nutrient" to "Nutrientes", "cat_water" to "Agua",
        "cat_healthy" to "Sana", "cat_unknown" to "Desconocido",
        "sev_low" to "Leve", "sev_medium" to "Moderado", "sev_high" to "Grave",
        "err" to "Algo salió mal: {m}",
        "unit_lb" to "libra", "unit_kg" to "kg", "unit_quintal" to "quintal",
        "unit_unit" to "unidad", "unit_bunch" to "racimo", "unit_sack" to "saco",
        "unit_dozen" to "docena", "unit_box" to "caja",
        "area_tarea" to "tareas", "area_ha" to "ha", "area_acre" to "acres", "area_m2" to "m²"
    )
}
