// Stand-in for Firebase Analytics (not served by Maven Central): keeps the last events in memory
// and sends nothing.
package com.google.firebase.analytics

import com.google.firebase.Firebase

private val instance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = instance

class FirebaseAnalytics internal constructor() {
    // The last 100 events as name and parameters, oldest first.
    internal val events = ArrayList<Pair<String, Map<String, String>>>()
}

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    val params = ParametersBuilder().apply(block).values
    synchronized(events) {
        events += name to params
        if (events.size > 100) events.removeAt(0)
    }
}

class ParametersBuilder internal constructor() {
    internal val values = LinkedHashMap<String, String>()

    fun param(key: String, value: String) {
        values[key] = value
    }
}
