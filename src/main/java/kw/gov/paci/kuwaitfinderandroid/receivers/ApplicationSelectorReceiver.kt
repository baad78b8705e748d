/*
 * Logs which app a link was shared through. It takes every ComponentName found among the
 * broadcast's extras and looks up that app's label. The label is matched against a few keywords to
 * pick an ActionName. An ActionLoggingTask is then sent with the shared URL and the label.
 */
package kw.gov.paci.kuwaitfinderandroid.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType

class ApplicationSelectorReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        var clickedComponent: ComponentName

        // A broadcast with no extras logs nothing.
        val bundle: Bundle = intent.extras ?: return

        for (key in bundle.keySet()) {

            try {

                // Extras whose value is not a ComponentName are skipped. Each ComponentName found
                // produces its own log entry.
                clickedComponent = intent.extras?.get(key) as? ComponentName ?: continue

                val packageManager = context.packageManager

                // getApplicationInfo throws NameNotFoundException when the package is not
                // installed. The catch below handles it, so only that key is lost.
                val info = packageManager?.getApplicationInfo(clickedComponent.packageName,PackageManager.GET_META_DATA)

                // A label that is a CharSequence but not a String becomes "". That matches no
                // keyword, so it is logged as ShareViaOther.
                val clickedComponentLabel = (info?.let { packageManager?.getApplicationLabel(it) } as? String) ?: ""

                // If the extra is absent, url is null and the message reads "Link (null) Via
                // (...)".
                val url = intent.getStringExtra("kuwaitfinderandroid.share.url")

                // Matching is case-insensitive and the first match wins. For example, "Gmail"
                // contains "mail", so it is logged as ShareViaMail.
                when {
                    clickedComponentLabel.contains("facebook", true) ->
                        ActionLoggingTask(ActionType.Share.name, ActionName.ShareViaFacebook.name, "Link ($url) Via ($clickedComponentLabel)").execute { _ ->

                        }
                    clickedComponentLabel.contains("whatsapp", true) ->
                        ActionLoggingTask(ActionType.Share.name, ActionName.ShareViaWhatsApp.name, "Link ($url) Via ($clickedComponentLabel)").execute { _ ->

                        }
                    clickedComponentLabel.contains("twitter", true) ->
                        ActionLoggingTask(ActionType.Share.name, ActionName.ShareViaTwitter.name, "Link ($url) Via ($clickedComponentLabel)").execute { _ ->

                        }
                    clickedComponentLabel.contains("mail", true) ->
                        ActionLoggingTask(ActionType.Share.name, ActionName.ShareViaMail.name, "Link ($url) Via ($clickedComponentLabel)").execute { _ ->

                        }
                    else ->
                        ActionLoggingTask(ActionType.Share.name, ActionName.ShareViaOther.name, "Link ($url) Via ($clickedComponentLabel)").execute { _ ->

                        }
                }

            } catch (error: Exception) {
                // A failure for one key is logged, and the loop moves on to the next key.
                KuwaitFinderApplication.instance.logError(error)
            }
        }
    }
}
