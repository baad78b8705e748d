/*
 * Keeps a process-wide GPS-enabled flag. It is first read when the companion loads and re-read on
 * each providers-changed broadcast.
 */
package kw.gov.paci.kuwaitfinderandroid.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager

class GPSLocationReceiver: BroadcastReceiver() {
    companion object {
        /**
         * Reading this before init() has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance : GPSLocationReceiver
            private set
        var IS_GPS_ENABLED = GPSLocationManager.isGPSEnabled()
    }

    fun init() {
        instance = GPSLocationReceiver()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Null intents and other actions leave the flag unchanged.
        if (intent != null && (intent.action?.matches(LocationManager.PROVIDERS_CHANGED_ACTION.toRegex()) == true)) {
            IS_GPS_ENABLED = GPSLocationManager.isGPSEnabled()
        }
    }
}
