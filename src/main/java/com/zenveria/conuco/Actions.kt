/*
 * Declares every operation the screens can call, so UI code depends on this contract rather than
 * on an implementation. Plain members return nothing and report results elsewhere. Suspend members
 * return results directly and must run in a coroutine.
 */
package com.zenveria.conuco

interface Actions {
    fun signInAnon()
    fun signInEmail(email: String, pass: String, create: Boolean)
    fun linkEmail(email: String, pass: String)
    fun signOut()
    fun saveProfile(p: Profile)
    fun finishOnboarding(p: Profile, sample: Boolean)
    fun loadSample(file: String)
    fun seedSample()
    fun addPlot(name: String, crop: String, area: Double, planted: String?)
    fun addLog(kind: String, note: String, qty: Double, money: Double, plotId: String?, via: String?)
    fun deleteLog(id: String)
    fun addTask(text: String)
    fun setTaskDone(id: String, done: Boolean)
    fun refreshWeather(force: Boolean)
    /**
     * Returns nothing itself; the place, or null when none is found, arrives through the callback.
     */
    fun useGps(cb: (Weather.Place?) -> Unit)
    suspend fun searchPlace(q: String): List<Weather.Place>
    fun addPrice(crop: String, unit: String, price: Double, market: String)
    suspend fun brief(): Ai.Brief
    suspend fun ask(q: String, fresh: Boolean): Ai.Reply
    fun openCamera()
    fun pickPhoto()
    fun downloadNano()
    fun stopSpeaking()
    suspend fun diagnose(crop: String, note: String, mode: String): Ai.DoctorResult
    /**
     * Exposes the Ai object directly, alongside the wrapped brief, ask and diagnose calls.
     */
    val ai: Ai
    fun saveDiagnosis(crop: String, d: Ai.Diagnosis, second: String?)
    fun warnNeighbours(crop: String, d: Ai.Diagnosis)
    fun speak(text: String)
    /**
     * Recognised text is delivered through the callback, not returned.
     */
    fun dictate(onText: (String) -> Unit)
}
