// Stand-in for Firebase's Kotlin entry point `Firebase` (not served by the registry), written from the app's callers:
// the receiver of the `Firebase.auth`, `Firebase.remoteConfig` and `Firebase.dynamicLinks` extensions.
package com.google.firebase.ktx

object Firebase
