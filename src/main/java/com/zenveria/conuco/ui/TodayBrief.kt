package com.zenveria.conuco.ui

import androidx.compose.runtime.MutableState
import com.zenveria.conuco.Actions
import com.zenveria.conuco.Ai
import com.zenveria.conuco.tr

/** Loads the daily AI brief: stores the result or the failure, and flips
 * busy off either way. */
class TodayBrief(
  private val actions: Actions,
  private val brief: MutableState<Ai.Brief?>,
  private val err: MutableState<String>,
  private val busy: MutableState<Boolean>,
) {
  suspend fun run() {
    try {
      // On failure brief keeps its previous value. Err is never cleared here, even after a later
      // success.
      brief.value = actions.brief()
    } catch (e: Throwable) {
      err.value = tr("err", "m" to (e.message ?: ""))
    }
    busy.value = false
  }
}
