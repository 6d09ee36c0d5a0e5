// Stand-in for Firebase App Check Play Integrity (not served by Maven Central): the factory the
// app installs, with no behaviour.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val shared = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance() = shared
    }
}
