// Stand-in for com.google.firebase:firebase-config (Firebase Remote Config); the real library is
// not served by Maven Central. No server: values are the defaults given plus those set with set().
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.concurrent.ConcurrentHashMap

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()

class FirebaseRemoteConfig private constructor() {
    private val defaults = ConcurrentHashMap<String, Any>()
    private val values = ConcurrentHashMap<String, Any>()

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.putAll(defaults)
        return Tasks.forResult<Void>(null)
    }

    /** Always succeeds; the stand-in has nothing to fetch. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(true)

    /** Stand-in hook: a value as if fetched from the server. */
    fun set(key: String, value: Any) {
        values[key] = value
    }

    // Unset or unparsable values give the library's static defaults (0, "", false).
    private fun raw(key: String): Any? = values[key] ?: defaults[key]
    fun getDouble(key: String): Double = raw(key).let { it as? Number }?.toDouble()
        ?: raw(key)?.toString()?.trim()?.toDoubleOrNull() ?: 0.0
    fun getLong(key: String): Long = raw(key).let { it as? Number }?.toLong()
        ?: raw(key)?.toString()?.trim()?.toLongOrNull() ?: 0L
    fun getString(key: String): String = raw(key)?.toString() ?: ""
    fun getBoolean(key: String): Boolean =
        (raw(key)?.toString()?.trim()?.lowercase() ?: "") in setOf("1", "true", "t", "yes", "y", "on")

    companion object {
        private val instance = FirebaseRemoteConfig()
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
