/*
 * Links an email/password credential to the given Firebase user, then marks the account
 * non-anonymous and records the email.
 */
package com.zenveria.conuco

import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.tasks.await

internal suspend fun linkEmailCredential(
    u: FirebaseUser,
    email: String,
    pass: String,
    activity: MainActivity,
) {
    runCatching {
        u.linkWithCredential(
            EmailAuthProvider.getCredential(email, pass),
        ).await()
        // These updates run only after await succeeds. Any failure skips them and shows an error
        // toast with the exception message, or an empty string if there is none.
        activity.appState.anonymous = false
        activity.appState.email = email
        activity.appState.toast = tr("saved")
    }.onFailure { activity.appState.toast = tr("err", "m" to (it.message ?: "")) }
}
