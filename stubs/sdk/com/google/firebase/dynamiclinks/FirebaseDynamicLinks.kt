// Stand-in for Firebase Dynamic Links (not served by the registry), written from the app's callers: the link an
// intent carries is its data URI; an intent without one carries no link.
package com.google.firebase.dynamiclinks

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseDynamicLinks private constructor() {
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent.data?.let { PendingDynamicLinkData(it) })

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks =
            FirebaseApp.getInstance().get(FirebaseDynamicLinks::class.java) { FirebaseDynamicLinks() }
    }
}
