package com.zenveria.conuco.ui

import androidx.compose.runtime.MutableState
import com.zenveria.conuco.Actions
import com.zenveria.conuco.Weather

/** Looks up candidate places and stores them in the result list. */
class SettingsPlaceSearch(
  private val actions: Actions,
  private val query: String,
  private val results: MutableState<List<Weather.Place>>,
) {
  suspend fun run() {
    // A thrown lookup error propagates unchanged, and the earlier results stay in place.
    results.value = actions.searchPlace(query)
  }
}
