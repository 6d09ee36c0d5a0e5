// Stand-in for Firebase Authentication (not served by Maven Central): a sign-in service, so this
// keeps the accounts in memory. Tasks are already complete when returned; auth state listeners
// are called on the main looper.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

private val instance = FirebaseAuth()

val Firebase.auth: FirebaseAuth
    get() = instance

class FirebaseAuth internal constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val password: String, val uid: String)

    // E-mail accounts by address. The lock on it also guards listeners and sign-ins.
    private val accounts = HashMap<String, Account>()
    private val listeners = ArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** The listener is called once now and again after every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(accounts) { listeners += listener }
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(accounts) { listeners -= listener }
    }

    /**
     * Each call here makes a new uid, while the real FirebaseAuth returns the current user when an
     * anonymous one is already signed in.
     */
    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(this, newUid(), null))

    /**
     * No password length or address format check here; the real service rejects passwords under
     * six characters.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        synchronized(accounts) {
            if (email in accounts) return fail(EMAIL_IN_USE)
            val uid = newUid()
            accounts[email] = Account(password, uid)
            return signIn(FirebaseUser(this, uid, email))
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        synchronized(accounts) {
            val account = accounts[email] ?: return fail(
                "There is no user record corresponding to this identifier. The user may have been deleted.")
            if (account.password != password) {
                return fail("The password is invalid or the user does not have a password.")
            }
            return signIn(FirebaseUser(this, account.uid, email))
        }
    }

    fun signOut() {
        synchronized(accounts) { currentUser = null }
        notifyListeners()
    }

    /** Gives an anonymous user the e-mail and password, keeping its uid. */
    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> {
        synchronized(accounts) {
            if (!user.isAnonymous) return fail("User has already been linked to the given provider.")
            if (credential.email in accounts) return fail(EMAIL_IN_USE)
            accounts[credential.email] = Account(credential.password, user.uid)
            user.email = credential.email
        }
        return Tasks.forResult(AuthResult(user))
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        synchronized(accounts) { currentUser = user }
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    private fun notifyListeners() {
        synchronized(accounts) { listeners.toList() }.forEach { post(it) }
    }

    private fun post(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    /**
     * Failures here are plain FirebaseAuthException with no error code, unlike the real library,
     * which carries an error code and uses subclasses such as FirebaseAuthUserCollisionException.
     */
    private fun fail(message: String): Task<AuthResult> =
        Tasks.forException(FirebaseAuthException(message))
}

private const val EMAIL_IN_USE = "The email address is already in use by another account."

/** A signed-in user; anonymous until it has an e-mail. */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    email: String?,
) {
    @Volatile
    var email: String? = email
        internal set

    val isAnonymous: Boolean
        get() = email == null

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
        auth.link(this, credential)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    fun getCredential(email: String, password: String) = AuthCredential(email, password)
}

class FirebaseAuthException(message: String) : Exception(message)
