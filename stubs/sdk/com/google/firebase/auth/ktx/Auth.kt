// Stand-in for Firebase Auth's Kotlin extension (not served by the registry), written from the app's callers:
// `Firebase.auth` is the app's FirebaseAuth.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
