/*
 * Stores one user's farm records in Firestore and computes nearby price boards and outbreak alerts
 * from shared data. Private records live under the user's document. The watch methods attach
 * snapshot listeners that turn each snapshot into rows for a callback, and the caller owns the
 * returned registration. Shared prices and outbreaks are read once by suspend loaders that fall
 * back to the local cache. Their rows are then passed to the companion's board and alerts
 * functions, which keep rows near a point using cellCenter and km. Most writes clamp, truncate or
 * whitelist values before storing them.
 */
package com.zenveria.conuco

import com.google.firebase.Firebase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Firestore data layer plus the distance and aggregation math. Everything personal lives
 * under users/{uid}; prices and outbreaks go to shared collections with coarsened values.
 */
class Repo(private val uid: String) {
    private val db = Firebase.firestore
    /**
     * Every private collection (plots, logs, diagnoses, tasks) hangs off this one document, so the
     * uid scopes all personal reads and writes.
     */
    private val user = db.collection("users").document(uid)

    companion object {
        // addLog stores any kind outside this list as "other".
        val LOG_KINDS = listOf("plant", "water", "fertilize", "spray", "scout", "weed", "harvest", "sell", "other")

        // ISO yyyy-MM-dd strings sort in date order, so the day fields are compared with >= and <
        // as plain strings throughout.
        fun today() = LocalDate.now().toString()
        fun daysAgo(n: Long) = LocalDate.now().minusDays(n).toString()

        // Rounds to the nearest tenth of a degree, for example 18.47, -69.93 gives "18.5_-69.9".
        // Locale.US forces a dot decimal so cellCenter can parse it back.
        fun cellOf(lat: Double, lng: Double) =
            "%.1f_%.1f".format(Locale.US, (lat * 10).roundToInt() / 10.0, (lng * 10).roundToInt() / 10.0)
        // Splitting on '_' is safe with negative values because the sign is '-'. A string not in
        // cellOf form throws when parsed.
        fun cellCenter(cell: String): Pair<Double, Double> {
            val p = cell.split('_').map(String::toDouble)
            return p[0] to p[1]
        }
        // Haversine great-circle distance with an Earth radius of 6371 km. Two points 0.1 degree
        // of latitude apart come out near 11.1 km.
        fun km(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val r = 6371.0; val toR = Math.PI / 180
            val dLat = (b.first - a.first) * toR; val dLon = (b.second - a.second) * toR
            val h = Math.pow(Math.sin(dLat / 2), 2.0) +
                Math.cos(a.first * toR) * Math.cos(b.first * toR) * Math.pow(Math.sin(dLon / 2), 2.0)
            return 2 * r * Math.asin(Math.sqrt(h))
        }
        // Sorts a copy, then takes the middle value or the mean of the two middle values, so [2,
        // 5, 9, 10] gives 7.0. The list must be non-empty, and board only calls it after checking.
        private fun median(a: List<Double>): Double {
            val s = a.sorted(); val m = s.size / 2
            return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
        }

        // Keeps rows in the given currency whose cell center lies within radiusKm, then builds one
        // row per crop and unit pair.
        fun board(rows: List<PriceRow>, lat: Double, lng: Double, radiusKm: Double,
                  currency: String, windowDays: Int): List<BoardRow> {
            // Rows dated exactly on the cutoff count as recent.
            val cutoff = daysAgo(windowDays.toLong())
            val nearby = rows.filter {
                it.currency == currency &&
                km(lat to lng, cellCenter(it.cell)) <= radiusKm
            }
            return nearby.groupBy { it.crop to it.unit }.mapNotNull { (key, list) ->
                val recent = list.filter { it.day >= cutoff }
                // A pair with only older prices is dropped from the board.
                if (recent.isEmpty()) return@mapNotNull null
                val older = list.filter { it.day < cutoff }
                val med = median(recent.map { it.price })
                // The older median is the baseline for the percent change: a recent median of 12
                // against a prior of 10 gives 20.
                val prior = if (older.isNotEmpty()) median(older.map { it.price }) else null
                // Picks the market with the highest median among recent rows that name a market.
                // It is null when none do.
                val byMkt = recent.filter { it.market.isNotBlank() }.groupBy { it.market }
                    .map { (m, l) -> m to median(l.map { it.price }) }
                    .maxByOrNull { it.second }
                // The median is rounded to cents while min and max stay unrounded. n counts the
                // recent rows, and the final sort puts the most-reported pairs first.
                BoardRow(key.first, key.second, (med * 100).roundToInt() / 100.0, recent.size,
                    recent.minOf { it.price }, recent.maxOf { it.price },
                    if (prior != null) ((med - prior) / prior * 100).roundToInt() else null,
                    byMkt?.first, byMkt?.second)
            }.sortedByDescending { it.n }
        }

        // Pairs each outbreak with its distance, keeps those within radiusKm and groups them by
        // crop and problemKey. Category comes from the group's first report, the distance is the
        // nearest one rounded to whole km, and the day is the latest string. Groups smaller than
        // min are dropped, and a null or empty crops list keeps every crop.
        fun alerts(rows: List<Outbreak>, lat: Double, lng: Double, radiusKm: Double,
                   min: Int, crops: List<String>?): List<Alert> =
            rows.map { it to km(lat to lng, it.lat to it.lng) }
                .filter { it.second <= radiusKm }
                .groupBy { it.first.crop to it.first.problemKey }
                .map { (key, list) ->
                    Alert(key.first, key.second, list.first().first.category, list.size,
                        list.minOf { it.second }.roundToInt(), list.maxOf { it.first.day })
                }
                .filter { it.n >= min && (crops.isNullOrEmpty() || it.crop in crops) }
                .sortedByDescending { it.n }
    }

    // ── Profile ──────────────────────────────────────────────────────────────
    suspend fun loadProfile(): Profile? {
        // Returns null both for a missing document and for any exception, so callers cannot tell
        // the two apart.
        try {
            val d = user.get().await()
            // Absent fields fall back to defaults: lang "es", area unit "ha" and outbreak sharing
            // on.
            if (!d.exists()) return null
            return Profile(
                d.getString("name") ?: "",
                d.getString("lang") ?: "es",
                d.getString("country") ?: "",
                d.getString("place") ?: "",
                d.getDouble("lat") ?: 0.0,
                d.getDouble("lng") ?: 0.0,
                (d.get("crops") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                d.getString("areaUnit") ?: "ha",
                d.getBoolean("shareOutbreaks") ?: true,
            )
        } catch (e: Exception) {
            return null
        }
    }
    /**
     * set without merge replaces the whole document. lang is forced to "es" or "en", country is
     * cut to two uppercase letters, and coordinates are rounded to two decimals, so 18.4763
     * becomes 18.48. The returned Task is not awaited here.
     */
    fun saveProfile(p: Profile) = user.set(mapOf(
        "name" to p.name.take(40),
        "lang" to if (p.lang == "es") "es" else "en",
        "country" to p.country.take(2).uppercase(),
        "place" to p.place.take(60),
        "lat" to (p.lat * 100).roundToInt() / 100.0,
        "lng" to (p.lng * 100).roundToInt() / 100.0,
        "crops" to p.crops.take(12),
        "areaUnit" to p.areaUnit,
        "shareOutbreaks" to p.shareOutbreaks,
        "updatedAt" to FieldValue.serverTimestamp(),
    ))

    // ── Plots ────────────────────────────────────────────────────────────────
    fun watchPlots(cb: (List<Plot>) -> Unit): ListenerRegistration =
        user.collection("plots").orderBy("createdAt").addSnapshotListener { s, _ ->
            cb(s?.documents?.map {
                // A listener error arrives as a null snapshot, and the callback then receives an
                // empty list.
                Plot(it.id, it.getString("name") ?: "", it.getString("crop") ?: "other",
                    it.getDouble("area") ?: 0.0, it.getString("planted") ?: "")
            } ?: emptyList())
        }
    /**
     * A blank name becomes "Plot" and area is clamped to 0..1e7. planted is kept only if it has
     * the yyyy-MM-dd shape, otherwise it is stored empty. The regex checks the shape, not whether
     * the date exists.
     */
    fun addPlot(name: String, crop: String, areaM2: Double, planted: String) =
        user.collection("plots").add(mapOf(
            "name" to name.take(40).ifBlank { "Plot" },
            "crop" to crop,
            "area" to areaM2.coerceIn(0.0, 1e7),
            "planted" to if (planted.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) planted else "",
            "createdAt" to FieldValue.serverTimestamp()))

    // ── Log ──────────────────────────────────────────────────────────────────
    fun watchLog(cb: (List<LogEntry>) -> Unit): ListenerRegistration =
        user.collection("logs").orderBy("date", Query.Direction.DESCENDING).limit(60)
            .addSnapshotListener(MetadataChanges.INCLUDE) { s, _ ->
                cb(s?.documents?.map {
                    // INCLUDE makes the listener fire again when local writes are confirmed, so
                    // the last field can flip from pending to synced. Only the newest 60 entries
                    // by date are delivered.
                    LogEntry(it.id, it.getString("plotId") ?: "", it.getString("kind") ?: "other",
                        it.getString("note") ?: "", it.getDouble("qty") ?: 0.0,
                        it.getString("unit") ?: "", it.getDouble("money") ?: 0.0,
                        it.getString("date") ?: "", it.metadata.hasPendingWrites())
                } ?: emptyList())
            }
    /**
     * The date is always the device's today, never caller-supplied. The note is trimmed before it
     * is cut to 300 characters, and via is whitelisted with "text" as the fallback.
     */
    fun addLog(kind: String, note: String, qty: Double, unit: String, money: Double, plotId: String, via: String) =
        user.collection("logs").add(mapOf(
            "plotId" to plotId.take(40),
            "kind" to if (kind in LOG_KINDS) kind else "other",
            "note" to note.trim().take(300),
            "qty" to qty.coerceIn(0.0, 1e7),
            "unit" to unit.take(12),
            "money" to money.coerceIn(0.0, 1e9),
            "date" to today(),
            "via" to if (via in listOf("voice", "text", "doctor", "weather")) via else "text",
            "createdAt" to FieldValue.serverTimestamp()))
    /**
     * Removes a single log document by its id.
     */
    fun deleteLog(id: String) = user.collection("logs").document(id).delete()

    // ── Diagnoses (private) ──────────────────────────────────────────────────
    fun watchDiagnoses(cb: (List<DiagRow>) -> Unit): ListenerRegistration =
        user.collection("diagnoses").orderBy("createdAt", Query.Direction.DESCENDING).limit(20)
            .addSnapshotListener { s, _ ->
                cb(s?.documents?.map {
                    // Delivers the newest 20 diagnoses by creation time, with missing fields
                    // defaulted.
                    DiagRow(it.id, it.getString("crop") ?: "", it.getString("problem") ?: "",
                        it.getString("problemKey") ?: "other", it.getString("category") ?: "unknown",
                        it.getDouble("confidence") ?: 0.0, it.getString("source") ?: "",
                        it.getString("day") ?: "")
                } ?: emptyList())
            }
    /**
     * The problem is cut to 80 characters and at most four actions of up to 200 characters each
     * are kept. plotId is always stored empty, and second is saved as secondOpinion.
     */
    fun addDiagnosis(crop: String, d: Ai.Diagnosis, second: String) =
        user.collection("diagnoses").add(mapOf(
            "crop" to crop, "problem" to d.problem.take(80), "problemKey" to d.problemKey,
            "category" to d.category, "confidence" to d.confidence, "severity" to d.severity,
            "source" to d.source, "secondOpinion" to second,
            "actions" to d.actions.take(4).map { it.take(200) },
            "plotId" to "", "day" to today(),
            "createdAt" to FieldValue.serverTimestamp()))

    // ── Tasks ────────────────────────────────────────────────────────────────
    fun watchTasks(cb: (List<TaskRow>) -> Unit): ListenerRegistration =
        user.collection("tasks").whereGreaterThanOrEqualTo("day", daysAgo(1)).limit(30)
            .addSnapshotListener { s, _ ->
                cb(s?.documents?.map {
                    // Tasks dated from yesterday onward are delivered, at most 30 of them.
                    TaskRow(it.id, it.getString("text") ?: "", it.getString("day") ?: "",
                        it.getBoolean("done") ?: false, it.getString("from") ?: "user")
                } ?: emptyList())
            }
    /**
     * The truncated id is the document id, so upserting the same id again overwrites that task.
     * This resets done to false and day to today.
     */
    fun upsertTask(id: String, code: String, text: String, from: String) =
        user.collection("tasks").document(id.take(60)).set(mapOf(
            "code" to code.take(20), "text" to text.take(160), "day" to today(),
            "done" to false, "from" to from, "updatedAt" to FieldValue.serverTimestamp()))
    /**
     * update changes only these fields and fails if the task document does not exist.
     */
    fun setTaskDone(id: String, done: Boolean) =
        user.collection("tasks").document(id).update(mapOf(
            "done" to done, "updatedAt" to FieldValue.serverTimestamp()))

    // ── Prices (public) ──────────────────────────────────────────────────────
    suspend fun loadPrices(days: Int): List<PriceRow> {
        // Reads up to 800 rows from the last days days, newest first. If the server read throws,
        // it retries from the cache, and a failing cache read propagates.
        val q = db.collection("prices").whereGreaterThanOrEqualTo("day", daysAgo(days.toLong()))
            .orderBy("day", Query.Direction.DESCENDING).limit(800)
        // Fall back to the local cache when the server can't be reached.
        val s = try { q.get().await() } catch (e: Exception) { q.get(Source.CACHE).await() }
        // A missing cell defaults to "0.0_0.0", which cellCenter in board can still parse.
        return s.documents.map {
            PriceRow(it.getString("crop") ?: "", it.getString("unit") ?: "",
                it.getDouble("price") ?: 0.0, it.getString("currency") ?: "",
                it.getString("market") ?: "", it.getString("cell") ?: "0.0_0.0",
                it.getString("day") ?: "")
        }
    }
    /**
     * The price is rounded to cents and tagged with the uid. cell is stored as given, and board
     * later parses it with cellCenter, so it is expected in cellOf form.
     */
    fun addPrice(crop: String, unit: String, price: Double, currency: String,
                 market: String, country: String, cell: String) =
        db.collection("prices").add(mapOf(
            "uid" to uid, "crop" to crop, "unit" to unit,
            "price" to (price * 100).roundToInt() / 100.0, "currency" to currency,
            "market" to market.trim().take(40), "country" to country.take(2),
            "cell" to cell, "day" to today(), "createdAt" to FieldValue.serverTimestamp()))

    // ── Outbreaks ────────────────────────────────────────────────────────────
    suspend fun loadOutbreaks(days: Int = 21): List<Outbreak> {
        // Uses the same 800-row, newest-first query and cache fallback as loadPrices, over 21 days
        // by default.
        val q = db.collection("outbreaks").whereGreaterThanOrEqualTo("day", daysAgo(days.toLong()))
            .orderBy("day", Query.Direction.DESCENDING).limit(800)
        // Fall back to the local cache when the server can't be reached.
        val s = try { q.get().await() } catch (e: Exception) { q.get(Source.CACHE).await() }
        return s.documents.map {
            Outbreak(it.getString("crop") ?: "", it.getString("problemKey") ?: "other",
                it.getString("category") ?: "unknown", it.getDouble("lat") ?: 0.0,
                it.getDouble("lng") ?: 0.0, it.getString("day") ?: "")
        }
    }
    /**
     * lat and lng are the cell's center, so the shared record carries only cell-level precision. A
     * malformed cell throws before anything is written.
     */
    fun addOutbreak(crop: String, problemKey: String, category: String, cell: String, country: String) =
        db.collection("outbreaks").add(mapOf(
            "uid" to uid, "crop" to crop, "problemKey" to problemKey, "category" to category,
            "cell" to cell, "lat" to cellCenter(cell).first, "lng" to cellCenter(cell).second,
            "country" to country.take(2), "day" to today(),
            "createdAt" to FieldValue.serverTimestamp()))

    // ── Starter data ─────────────────────────────────────────────────────────
    suspend fun seedSample() {
        // All sample writes share one batch, so they commit together or not at all.
        val b = db.batch()
        listOf(
            listOf("sample-plantain", "Conuco de plátano", "plantain", 3144.0, daysAgo(160)),
            listOf("sample-beans", "Habichuela de la loma", "beans", 1258.0, daysAgo(38)),
            listOf("sample-cacao", "Cacao viejo", "cacao", 6289.0, "2019-05-10"),
        ).forEach { r ->
            b.set(user.collection("plots").document(r[0] as String), mapOf(
                "name" to r[1], "crop" to r[2], "area" to r[3], "planted" to r[4],
                "createdAt" to FieldValue.serverTimestamp()))
        }
        // The entries get ids sample-0 to sample-5, and each one's last element is how many days
        // before today its date is.
        listOf(
            listOf("sample-beans", "plant", "Sembré 6 libras de habichuela roja", 6.0, "lb", 0.0, 38L),
            listOf("sample-beans", "weed", "Limpieza a mano, dos peones", 0.0, "", 1600.0, 20L),
            listOf("sample-plantain", "fertilize", "Abono orgánico (gallinaza) alrededor de cada mata", 4.0, "sack", 1400.0, 12L),
            listOf("sample-cacao", "harvest", "Cosecha de mazorcas sanas", 180.0, "unit", 0.0, 6L),
            listOf("sample-cacao", "sell", "Vendí cacao fermentado en la asociación", 1.0, "quintal", 12500.0, 4L),
            listOf("sample-beans", "scout", "Manchas cafés en hojas de abajo, revisar", 0.0, "", 0.0, 1L),
        ).forEachIndexed { i, r ->
            b.set(user.collection("logs").document("sample-$i"), mapOf(
                "plotId" to r[0], "kind" to r[1], "note" to r[2], "qty" to r[3], "unit" to r[4],
                "money" to r[5], "date" to daysAgo(r[6] as Long), "via" to "text",
                "createdAt" to FieldValue.serverTimestamp()))
        }
        // Awaiting the commit lets any batch failure propagate to the caller.
        b.commit().await()
    }
}
