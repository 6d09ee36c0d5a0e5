// Stand-in for the exception type of com.google.firebase:firebase-ai-ondevice; the real library
// is not served by Maven Central.
package com.google.firebase.ai.ondevice.interop

open class FirebaseAIOnDeviceException(message: String) : Exception(message)
