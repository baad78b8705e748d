/*
 * Base class for the app's activities that applies the stored language, wraps location, SMS and
 * notification permission requests, starts and stops GPSLoggingService, and offers clipboard,
 * dialog and beep helpers. The locale is applied twice: attachBaseContext wraps the context before
 * resources load, and onCreate either reapplies it or syncs Storage with the per-app locale on API
 * 33. onCreate must run before checkNotificationPermission, because it registers the launcher that
 * method uses. playBeepSound and stopBeepSound share one ToneGenerator field.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.Manifest
import android.app.Notification
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat

import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.helpers.ForegroundChecker
import kw.gov.paci.kuwaitfinderandroid.helpers.LanguageManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.services.GPSLoggingService

abstract class BaseActivity: AppCompatActivity() {

    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Set once the notification permission has been considered, so later calls on the same
     * instance do nothing. A new activity instance starts at false again.
     */
    private var isNotificationPermissionAsked: Boolean = false
    /**
     * Stays uninitialized until playBeepSound first sets it.
     */
    private lateinit var toneGenerator: ToneGenerator

    /**
     * Gives false when there is no active network (null info) as well as when the active one is
     * not connected.
     */
    fun isInternetAvailable(): Boolean {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }

    /**
     * Wraps the base context in the stored language before any resource lookup, so the activity's
     * strings resolve in that language. The Language value's toString is passed as the language
     * tag.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.updateAppLanguage(newBase,Storage.getCurrentLanguage().toString()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered during onCreate, as the activity result API requires. The result is ignored.
        // checkNotificationPermission uses it from API 33 on.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
        }
        // True only on API level 33 itself, so every other level takes this LanguageManager branch
        // and only level 33 uses AppCompat per-app locales.
        if (!checkAndroidVersionIsTIRAMISU()) {
            LanguageManager.updateAppLanguage(this, Storage.getCurrentLanguage().toString())
        }
        else {
            // Reads the first per-app locale and copies it into Storage when it is "en" or "ar",
            // ignoring case. For example, an app locale set to Arabic in system settings makes
            // Storage hold Language.Arabic. An empty list or any other language leaves Storage
            // unchanged.
            AppCompatDelegate.getApplicationLocales().get(0)?.language?.let {
                if (it.equals("en", true)) {
                    Storage.saveLanguage(Language.English)
                }
                else if (it.equals("ar", true)) {
                    Storage.saveLanguage(Language.Arabic)
                }
            }
            // When the change-language extra is true, this reapply is skipped and the app locales
            // stay as they are. Otherwise Storage's language, possibly just synced above, is set
            // as the app locale.
            if (!intent.getBooleanExtra("kuwaitfinderandroid.change.language", false)) {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(Storage.getCurrentLanguage().toString()))
            }
        }
    }

    fun requestAllLocationPermissions() {
        // Requests nothing when fine location is already granted. The outcome comes back through
        // the activity's permission result callback with request code 2.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2)
        }
    }

    fun checkAndroidVersionIsTIRAMISU() : Boolean {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU
    }

    fun checkLocationPermissions(withBackgroundPermission: Boolean): Boolean {
        val permissionResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        return permissionResult == PackageManager.PERMISSION_GRANTED
    }

    fun isPermissionDeniedForever(): Boolean {
        // shouldShowRequestPermissionRationale is also false when the permission was never
        // requested or is granted, so true here does not by itself mean a permanent denial. Below
        // API 23 the result is always false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
             false
        }
    }

    fun openAppSettings() {
        // Targets this app's own details page in system settings.
        val uri = Uri.fromParts("package", applicationContext.packageName, null)
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = uri
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            applicationContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            KuwaitFinderApplication.instance.logError(e)
        }

    }

    fun requestSmsPermission() {
        val permission = arrayOf(Manifest.permission.RECEIVE_SMS)
        // Always requests RECEIVE_SMS, even if it is already granted, and uses the same request
        // code 2 as requestAllLocationPermissions.
        ActivityCompat.requestPermissions(this, permission, 2)
    }

    fun checkSmsPermission(): Boolean {
        val permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
        return permissionResult == PackageManager.PERMISSION_GRANTED
    }

    fun copyToClipboard(text: CharSequence, msg: String) {
        val myClipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is always "coordinates", whatever text is copied.
        val clip = ClipData.newPlainText("coordinates", text)
        myClipboard.setPrimaryClip(clip)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun showErrorDialog(message: String) {
        // A null listener means OK only dismisses the dialog.
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Sets toneGenerator, which stopBeepSound relies on, after releasing the previous one; any failure
     * while creating the generator or starting the tone is logged rather than thrown.
     */
    fun playBeepSound() {
        try {
            if (::toneGenerator.isInitialized) toneGenerator.release()
            // Plays on the alarm stream at volume 100, the top of ToneGenerator's 0–100 range.
            toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 100)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2)
        }
        catch (ex: Exception) {
            KuwaitFinderApplication.instance.logError(ex)
        }
    }

    /**
     * If playBeepSound has never set toneGenerator, the exception from reading it is caught and logged
     * here.
     */
    fun stopBeepSound() {
        try {
            toneGenerator.stopTone()
        }
        catch (ex: Exception) {
            KuwaitFinderApplication.instance.logError(ex)
        }
    }

    fun initGPSLoggingService(notification: Notification? = null) {
        val serviceIntent = Intent(this, GPSLoggingService::class.java)
        try {
            // Outside the foreground, as ForegroundChecker reports it, the service is not started
            // and nothing happens.
            if (ForegroundChecker.getInstance().isForeground) {
                // Extras come from the foreground logging config. A missing config anywhere along
                // the chain stores null extras.
                serviceIntent.putExtra("kuwaitfinderandroid.distancefilter", Storage.config?.logging?.foreground?.distanceFilter?.toFloat())
                serviceIntent.putExtra("kuwaitfinderandroid.locationaccuracy", Storage.config?.logging?.foreground?.locationAccuracy)
                serviceIntent.putExtra("kuwaitfinderandroid.current.activity", getActivityName())
                // startForegroundService is used only on API 26+ when a notification is supplied,
                // and the notification goes to the service inside a Bundle. In every other case a
                // plain startService is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification != null) {
                    val bundle = Bundle()
                    bundle.putParcelable("kuwaitfinderandroid.navigation.notification", notification)
                    serviceIntent.putExtras(bundle)
                    startForegroundService(serviceIntent)
                }
                else {
                    startService(serviceIntent)
                }
            }
        }
        catch (ex: Exception) {
            // Any failure to start the service, including one thrown by the platform, is logged
            // instead of thrown.
            KuwaitFinderApplication.instance.logError(ex)
        }
    }

    /**
     * Stops the same GPSLoggingService as stopGPSLoggingService, through an identical intent.
     */
    fun stopForegroundService() {
        stopService(Intent(this, GPSLoggingService::class.java))
    }

    fun stopGPSLoggingService() {
        stopService(Intent(this, GPSLoggingService::class.java))
    }

    private fun getActivityName(): String {
        // Any subclass not listed here is reported as MainActivity.
        return when(this) {
            is MainActivity -> MainActivity::class.java.simpleName
            is LoginActivity -> LoginActivity::class.java.simpleName
            is ActivationActivity -> ActivationActivity::class.java.simpleName
            is ChooseLanguageActivity -> ChooseLanguageActivity::class.java.simpleName
            is SplashScreenActivity -> SplashScreenActivity::class.java.simpleName
            else -> MainActivity::class.java.simpleName
        }
    }

    fun checkNotificationPermission() {
        // Asks at most once per activity instance, and only from API 33 on, where notifications
        // need the runtime permission.
        if (!isNotificationPermissionAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isNotificationPermissionAsked = true
            // When the permission is already granted, nothing is launched, but the asked flag
            // stays set.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
