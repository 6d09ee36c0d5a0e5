/*
 * Calls the diagnosis action with the current crop, note and mode values, then publishes the
 * outcome to Compose state for the UI.
 */
package com.zenveria.conuco.ui

import androidx.compose.runtime.MutableState
import com.zenveria.conuco.Actions
import com.zenveria.conuco.Ai
import com.zenveria.conuco.AppState
import com.zenveria.conuco.tr

/** Runs a diagnosis and stores the result; flips busy off either way. */
class DoctorDiagnose(
  private val actions: Actions,
  private val appState: AppState,
  private val crop: MutableState<String>,
  private val note: MutableState<String>,
  private val mode: MutableState<String>,
  private val res: MutableState<Ai.DoctorResult?>,
  private val busy: MutableState<Boolean>,
) {
  suspend fun run() {
    var result: Ai.DoctorResult? = null
    try {
      result = actions.diagnose(crop.value, note.value, mode.value)
    } catch (e: Throwable) {
      appState.toast = tr("err", "m" to (e.message ?: ""))
    }
    // On failure result stays null, so any earlier diagnosis is cleared and only the error toast
    // remains.
    res.value = result
    busy.value = false
  }
}
