// Stand-in for Firebase App Check (not served by Maven Central): only records the installed
// provider factory.
package com.google.firebase.appcheck

import com.google.firebase.Firebase

private val instance = FirebaseAppCheck()

val Firebase.appCheck: FirebaseAppCheck
    get() = instance

class FirebaseAppCheck internal constructor() {
    @Volatile
    internal var factory: AppCheckProviderFactory? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        this.factory = factory
    }
}

interface AppCheckProviderFactory
