/*
 * Decides which external navigation apps can be offered. An option counts only when the
 * configuration held in Storage enables it and the app's package is installed. It also fetches an
 * installed app's icon, where a missing package gives null instead of an exception.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.content.pm.PackageManager
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration

object NavigationOptionsManager {

    fun isOptionAvailable(isEnabled: Boolean,
                          packageName: String,
                          context: Context): Boolean {

        return isEnabled && isAppInstalled(packageName, context)
    }

    fun isAppInstalled(packageName: String, context: Context): Boolean {
       // Scans every installed package the package manager reports and compares names; a single
       // match is enough to return true.
       return context.packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES).asSequence()
            .filter { it?.packageName == packageName }
            .any()
    }

    fun getAppIcon(packageName: String, context: Context) : Drawable?{
        try {
            return context.packageManager.getApplicationIcon(packageName)
        }
        catch (ex: PackageManager.NameNotFoundException){
            // App is not installed; no icon available
        }

        return null
    }

    fun isHereNavigationEnabled() : Boolean{
        // A missing config, navigation section or flag counts as disabled, as in the two checks
        // below.
        return Storage.config?.navigation?.navigationBy?.hereMaps ?: false
    }

    fun isGoogleNavigationEnabled() : Boolean{
        return Storage.config?.navigation?.navigationBy?.googleMaps ?: false
    }

    fun isEsriNavigatorEnabled() : Boolean{
        return Storage.config?.navigation?.navigationBy?.esriNavigator ?: false
    }
}
