/*
 * Holds the app's shared state as one object of observable properties. It covers account and
 * profile, farm records, weather and market data, and short-lived UI values such as photo, toast
 * and download progress.
 */
package com.zenveria.conuco

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-level reactive state. Snapshot-backed holders drive recomposition on change.
 */
class AppState {
    var uid by mutableStateOf<String?>(null)
    var anonymous by mutableStateOf(false)
    var email by mutableStateOf<String?>(null)
    var profile by mutableStateOf<Profile?>(null)
    /**
     * When true, a null profile means none exists rather than not loaded yet.
     */
    var profileLoaded by mutableStateOf(false)
    var online by mutableStateOf(true)
    var nano by mutableStateOf("unavailable")

    var plots by mutableStateOf<List<Plot>>(emptyList())
    var logs by mutableStateOf<List<LogEntry>>(emptyList())
    var diags by mutableStateOf<List<DiagRow>>(emptyList())
    var tasks by mutableStateOf<List<TaskRow>>(emptyList())
    /**
     * Needed because an empty tasks list alone cannot show whether loading has finished.
     */
    var tasksLoaded by mutableStateOf(false)

    var analysis by mutableStateOf<Rules.Analysis?>(null)
    var wxFrom by mutableStateOf("")
    /**
     * Null, unlike an empty list, means no data has arrived yet.
     */
    var prices by mutableStateOf<List<PriceRow>?>(null)
    var outbreaks by mutableStateOf<List<Outbreak>?>(null)

    var photo by mutableStateOf<Bitmap?>(null)
    var consent by mutableStateOf<Consent?>(null)
    var toast by mutableStateOf<String?>(null)
    var downloadPct by mutableStateOf<Int?>(null)
    var configSource by mutableStateOf("")
    var lang by mutableStateOf("es")
}
