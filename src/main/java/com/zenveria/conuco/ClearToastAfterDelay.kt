/*
 * Waits 3.2 seconds, then clears the activity's toast message.
 */
package com.zenveria.conuco

import kotlinx.coroutines.delay

private suspend fun clearToastAfterDelay(activity: MainActivity) {
    delay(3200)
    activity.appState.toast = null
}
