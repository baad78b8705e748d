package kw.gov.paci.kuwaitfinderandroid.services

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import kw.gov.paci.kuwaitfinderandroid.BaseActivity
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.GPSLoggingTask
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.NotificationChannelManager

/**
 * Follows the device location while the app is in use and logs it to the server. Started by
 * BaseActivity.initGPSLoggingService with the distance filter (metres) and accuracy (metres) of
 * the configuration and the name of the activity in use; while navigating it also gets the
 * navigation notification, which it keeps in the foreground instead of its own.
 */
class GPSLoggingService : Service(), LocationListener {

    companion object {
        /**
         * The id the navigation screen posts, updates and cancels its notification with.
         */
        private const val NAVIGATION_NOTIFICATION_ID = 111
        private const val GPS_LOGGING_NOTIFICATION_ID = 112
        private const val MIN_TIME_MS = 1000L
    }

    private var locationAccuracy: Int? = null
    private var isNavigationNotificationShown = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val navigationNotification: Notification? =
            intent?.getParcelableExtra("kuwaitfinderandroid.navigation.notification")
        if (navigationNotification != null) {
            startForeground(NAVIGATION_NOTIFICATION_ID, navigationNotification)
            isNavigationNotificationShown = true
        } else if (!isNavigationNotificationShown) {
            startForeground(GPS_LOGGING_NOTIFICATION_ID,
                buildNotification(intent?.getStringExtra("kuwaitfinderandroid.current.activity")))
        }

        locationAccuracy = intent?.extras?.get("kuwaitfinderandroid.locationaccuracy") as? Int
        requestLocationUpdates(intent?.extras?.get("kuwaitfinderandroid.distancefilter") as? Float ?: 0f)
        return START_NOT_STICKY
    }

    /**
     * Tapping the notification brings back the activity that started the service.
     */
    private fun buildNotification(activityName: String?): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelManager.createGPSLoggingNotificationChannel(this)
        }
        val intent = Intent().setClassName(this,
            BaseActivity::class.java.name.substringBeforeLast('.') + "." + (activityName ?: MainActivity::class.java.simpleName))
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        return NotificationCompat.Builder(this, NotificationChannelManager.getMainNotificationChannelId())
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setSmallIcon(R.drawable.kuwait_map)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
    }

    private fun requestLocationUpdates(distanceFilter: Float) {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.removeUpdates(this)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in locationManager.allProviders }
            .forEach { locationManager.requestLocationUpdates(it, MIN_TIME_MS, distanceFilter, this) }
    }

    /**
     * Every fix becomes the last known location; fixes within the configured accuracy are logged.
     */
    override fun onLocationChanged(location: Location) {
        GPSLocationManager.setLastKnownLocation(location)
        val accuracy = locationAccuracy
        if (accuracy == null || location.accuracy <= accuracy) {
            // A new task each time: the logged values are read when its parameters are built.
            GPSLoggingTask().execute { }
        }
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        super.onDestroy()
    }
}
