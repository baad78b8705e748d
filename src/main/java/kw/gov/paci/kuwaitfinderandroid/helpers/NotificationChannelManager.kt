/*
 * Defines two notification channels, one for the ongoing app-running notification and one for
 * navigation instructions, and exposes their IDs so notifications can be posted to them. Both
 * channels use low importance. The create methods must run before notifications are posted on
 * those channels, and NotificationChannel needs Android O or later.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannelManager {

    private const val CHANNEL_NAME = "App Running"
    private const val CHANNEL_ID = "GPS_LOGGING_NOTIFICATION"
    private const val CHANNEL_NAME_NAVIGATION = "Navigation Instructions"
    private const val CHANNEL_ID_NAVIGATION = "NAVIGATION_NOTIFICATION"

    fun getMainNotificationChannelId() : String{
        return CHANNEL_ID
    }

    val navigationNotificationChannelId : String get() {
        return CHANNEL_ID_NAVIGATION
    }

    /**
     * Creates the channel for the running-app notification. It is silent, shows no badge, and is
     * private on the lock screen, so its content is hidden while the device is locked. Creating a
     * channel whose ID already exists only updates its name, and the user's settings stay as they
     * are.
     */
    fun createGPSLoggingNotificationChannel(context: Context) {
        val mChannel = NotificationChannel(CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW)

        // Configure the notification channel.
        mChannel.enableLights(false)
        mChannel.enableVibration(false)
        mChannel.setShowBadge(false)
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        val mNotificationService = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationService.createNotificationChannel(mChannel)
    }

    /**
     * Unlike the main channel, this one vibrates and shows a badge, and its lock-screen visibility
     * is left at the default.
     */
    fun createNavigationNotificationChannel(context: Context) {
        val mChannel = NotificationChannel(CHANNEL_ID_NAVIGATION,
            CHANNEL_NAME_NAVIGATION,
            NotificationManager.IMPORTANCE_LOW)

        // Configure the notification channel.
        mChannel.enableLights(false)
        mChannel.enableVibration(true)
        mChannel.setShowBadge(true)

        val mNotificationService = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationService.createNotificationChannel(mChannel)
    }

}
