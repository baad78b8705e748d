// Stand-in for Firebase Remote Config's value type (not served by the registry), written from the app's callers:
// a key's value, empty when no source has it.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(private val value: String?) {
    fun asString(): String = value ?: ""
}
