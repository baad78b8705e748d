// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (not served by the registry), written from the app's
// callers: the deep link received.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?)
