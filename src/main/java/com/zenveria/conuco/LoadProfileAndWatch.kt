package com.zenveria.conuco

private suspend fun loadProfileAndWatch(u: com.google.firebase.auth.FirebaseUser, activity: MainActivity) {
    val repo = Repo(u.uid).also { activity.repo = it }
    activity.s.profile = repo.loadProfile()
    activity.s.profile?.let { activity.s.lang = it.lang; Strings.lang = it.lang }
    // Loaded is set even when no profile exists; watching requires one.
    activity.s.profileLoaded = true
    if (activity.s.profile != null) activity.startWatching()
}
