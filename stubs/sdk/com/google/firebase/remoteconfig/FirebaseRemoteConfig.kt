// Stand-in for Firebase Remote Config (not served by the registry), written from the app's callers: values come from
// the defaults XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>); this machine holds no other
// template than the one a test publishes in `template`, so a fetch activates that (usually nothing).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {
    private val defaults = HashMap<String, String>()
    var settings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = app.applicationContext.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") value = parser.text
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) defaults[key] = value ?: ""
                    if (parser.name == "entry") { key = null; value = null }
                    tag = null
                }
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> = activate()

    private val activated = HashMap<String, String>()

    fun activate(): Task<Boolean> {
        val changed = activated != template
        activated.clear()
        activated.putAll(template)
        return Tasks.forResult(changed)
    }

    fun getValue(key: String) = FirebaseRemoteConfigValue(activated[key] ?: defaults[key])

    companion object {
        /** The values published for the app, as on the console: empty unless a test publishes some. */
        @JvmStatic
        val template = HashMap<String, String>()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig =
            FirebaseApp.getInstance().get(FirebaseRemoteConfig::class.java) { FirebaseRemoteConfig(it) }
    }
}
