/*
 * Turns each incoming Firebase Cloud Messaging push into a high-priority grouped notification that
 * opens MainActivity, and registers every new device token with the server. onMessageReceived
 * passes the message's notification payload and data map to sendNotification. That method copies
 * the data values id, text, nearBy and type into the intent extras, wraps the intent in a
 * PendingIntent, and builds and posts the notification. onNewToken stores the token in Storage,
 * sends it through UpdateDeviceInfoTask, and rewrites the stored value once the server reports
 * true.
 */
package kw.gov.paci.kuwaitfinderandroid.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import java.util.Random

import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.device.UpdateDeviceInfoTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class FirebaseNotificationService : FirebaseMessagingService() {
    companion object {
        const val CHANNEL_NAME = "Kuwait Finder GeoEvent Notifications"
        const val CHANNEL_ID = "KF3_GENERAL_NOTIFICATIONS"
        private const val GROUP_KEY = "kf_geoevent_notification"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        sendNotification(remoteMessage.notification, remoteMessage.data)
    }

    override fun onNewToken(token: String) {
        Storage.deviceToken = token
        // The check reads the value back from Storage, not the token argument, and goes on only
        // when it has no "###" at either end.
        if (!Storage.deviceToken.startsWith("###") && !Storage.deviceToken.endsWith("###"))
            UpdateDeviceInfoTask(token).execute { result: OperationResult? ->
                if (result != null && result.isSuccessful) {
                    val gson = Gson()
                    val registered = try {
                        // Gson serialises result.result and parses it back, turning whatever the
                        // task returned into a nullable Boolean. If Gson cannot read it, the error
                        // is logged and registered is null, so the stored token stays unwrapped.
                        gson.fromJson(gson.toJson(result.result), Boolean::class.javaObjectType)
                    } catch (e: Exception) {
                        KuwaitFinderApplication.instance.logError(e)
                        null
                    }
                    // A token wrapped in "###" marks it as already sent to the server
                    if (registered == true) {
                        Storage.deviceToken = "###${token}###"
                    }
                }
            }
    }

    private fun sendNotification(
        notification: RemoteMessage.Notification?, data: MutableMap<String, String>?
    ) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val context = this
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Each extra is null when data is null or lacks that key.
        intent.putExtra("kuwaitfinderandroid.selected.document.id", data?.get("id"))
        intent.putExtra("kuwaitfinderandroid.selected.text.search", data?.get("text"))
        intent.putExtra("kuwaitfinderandroid.selected.text.nearby", data?.get("nearBy"))
        intent.putExtra("kuwaitfinderandroid.selected.notification.type", data?.get("type"))
        intent.action = MainActivity.ACTION_GENERAL_NOTIFICATION
        // A random id gives each message its own notification, so a new one does not replace the
        // last one shown, and its own PendingIntent, so each tap gets its own message's extras.
        val notificationId = Random().nextInt()
        // Android 12 and later require an explicit mutability flag, so FLAG_MUTABLE is used there.
        // Older versions use FLAG_ONE_SHOT, which lets the intent be sent only once.
        val pIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                context, notificationId, intent, PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(
                context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT
            )
        }

        // Title and body come from the notification payload, falling back to the data map's
        // "title" and "body" when the payload or that field is null, as with data-only messages.
        val notificationBuilder =
            NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(notification?.title ?: data?.get("title"))
                .setContentText(notification?.body ?: data?.get("body")).setGroupSummary(true)
                .setSmallIcon(R.drawable.kuwait_map).setColor(
                    ResourcesCompat.getColor(
                        resources, R.color.colorPrimary, null
                    )
                ).setDefaults(Notification.DEFAULT_SOUND).setPriority(NotificationCompat.PRIORITY_HIGH).setGroup(GROUP_KEY)
                .setAutoCancel(true).setContentIntent(pIntent)

        // The channel is created again for every message. Creating a channel whose id already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
            notificationBuilder.setChannelId(CHANNEL_ID)
        }
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun getDrawable(fName: String): Int {
        // Looks up a drawable resource id by name in this package; getIdentifier returns 0 when no
        // drawable has that name.
        return this.resources.getIdentifier(fName, "drawable", this.packageName)
    }
}
