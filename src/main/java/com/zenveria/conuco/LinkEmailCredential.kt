package com.zenveria.conuco

import kotlinx.coroutines.tasks.await

private suspend fun linkEmailCredential(
    u: com.google.firebase.auth.FirebaseUser,
    email: String,
    pass: String,
    activity: MainActivity,
) {
    runCatching {
        u.linkWithCredential(
            com.google.firebase.auth.EmailAuthProvider.getCredential(email, pass),
        ).await()
        // These fields change only after linking succeeds; on failure the user stays anonymous and
        // sees the error.
        activity.s.anonymous = false
        activity.s.email = email
        activity.s.toast = tr("saved")
    }.onFailure { activity.s.toast = tr("err", "m" to (it.message ?: "")) }
}
