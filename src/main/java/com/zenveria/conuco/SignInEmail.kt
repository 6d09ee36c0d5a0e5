/*
 * Signs in to an existing email account, or creates one when create is true.
 */
package com.zenveria.conuco

import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.tasks.await

private suspend fun signInEmail(
    create: Boolean,
    email: String,
    pass: String,
    activity: MainActivity,
) {
    // Success changes no app state here. Any failure only sets an error toast with the exception
    // message.
    runCatching {
        if (create) {
            Firebase.auth.createUserWithEmailAndPassword(email, pass).await()
        } else {
            Firebase.auth.signInWithEmailAndPassword(email, pass).await()
        }
    }.onFailure { activity.appState.toast = tr("err", "m" to (it.message ?: "")) }
}
