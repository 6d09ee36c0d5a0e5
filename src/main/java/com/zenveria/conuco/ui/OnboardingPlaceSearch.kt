package com.zenveria.conuco.ui

import androidx.compose.runtime.MutableState
import com.zenveria.conuco.Actions
import com.zenveria.conuco.Weather

/** Looks up candidate places and stores them in the result list. */
class OnboardingPlaceSearch(
  private val actions: Actions,
  private val query: String,
  private val results: MutableState<List<Weather.Place>>,
) {
  suspend fun run() {
    // If the lookup throws, the error reaches the caller and results keep their previous list.
    results.value = actions.searchPlace(query)
  }
}
