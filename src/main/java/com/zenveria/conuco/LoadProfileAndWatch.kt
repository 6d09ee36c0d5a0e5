/*
 * Creates and stores the user's Repo, loads the profile and adopts its language.
 */
package com.zenveria.conuco

import com.google.firebase.auth.FirebaseUser

internal suspend fun loadProfileAndWatch(u: FirebaseUser, activity: MainActivity) {
    val repo = Repo(u.uid).also { activity.repo = it }
    activity.appState.profile = repo.loadProfile()
    activity.appState.profile?.let { activity.appState.lang = it.lang; Strings.lang = it.lang }
    // This flag is set even when no profile exists, so loading counts as finished either way.
    activity.appState.profileLoaded = true
    if (activity.appState.profile != null) activity.startWatching()
}
