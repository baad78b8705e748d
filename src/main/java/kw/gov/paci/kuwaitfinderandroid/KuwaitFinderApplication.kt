/*
 * Application class that publishes itself as a static instance, sets up notification and location
 * tracking at startup, and offers app-wide helpers. onCreate stores instance first, creates the
 * navigation channel on API 26+, initializes foreground tracking and the GPS receiver, and
 * registers that receiver for location provider changes. Network requests go through one Volley
 * queue, created lazily and cancelled by tag. logError prints errors to stdout and sends a
 * shortened copy through ErrorLoggingTask.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import java.io.PrintWriter
import java.io.StringWriter

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ErrorLoggingTask
import kw.gov.paci.kuwaitfinderandroid.helpers.ForegroundChecker
import kw.gov.paci.kuwaitfinderandroid.helpers.NotificationChannelManager
import kw.gov.paci.kuwaitfinderandroid.receivers.GPSLocationReceiver

class KuwaitFinderApplication : Application() {

    companion object {
        val APP_TAG: String = KuwaitFinderApplication::class.java.simpleName
        const val HERE_NAVIGATION_REQUEST_CODE: Int = 333
        const val GPS_REQUEST_CODE: Int = 1001
        /**
         * Renames the Kotlin getter for Java callers so it does not clash with the explicit
         * getInstance() below. Reading instance before onCreate throws, because the property is
         * lateinit.
         */
        @get:JvmName("instanceProperty")
        lateinit var instance: KuwaitFinderApplication
            private set
        fun getInstance(): KuwaitFinderApplication = instance
    }

    val APP_VERSION = "3.1.9"

    /**
     * Null until requestQueueInstance first reads it.
     */
    private var requestQueue: RequestQueue? = null

    val isInternetAvailable : Boolean
        get() {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }

    // Creates the request queue on first use and keeps it afterwards
    private val requestQueueInstance: RequestQueue?
        get() {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(applicationContext)
            }
            return requestQueue
        }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else in onCreate, so code run by the steps below can already read
        // instance.
        instance = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelManager.createNavigationNotificationChannel(this)
        }
        ForegroundChecker().init(this)
        GPSLocationReceiver().init()
        // Registers the receiver exposed as GPSLocationReceiver.instance for location provider
        // on/off changes.
        registerReceiver(GPSLocationReceiver.instance, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        // A null or empty tag becomes APP_TAG. For example, addToRequestQueue(req, "") is
        // cancelled by cancelPendingRequests() just like the one-argument overload.
        request.tag = if (TextUtils.isEmpty(tag)) APP_TAG else tag
        requestQueueInstance?.add(request)
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        request.tag = APP_TAG
        requestQueueInstance?.add(request)
    }

    fun cancelPendingRequests(tag: Any) {
        // Cancels only queued requests whose tag equals the given tag.
        requestQueueInstance?.cancelAll(tag)
    }

    fun cancelPendingRequests() {
        requestQueueInstance?.cancelAll(APP_TAG)
    }

    fun hideKeyboard(view: View?) {
        if (view != null) {
            with (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager) {
                hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    fun showKeyboard(view: View?) {
        if (view != null) {
            with(getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager) {
                // This toggles the keyboard rather than forcing it open, so calling it while the
                // keyboard is already shown may hide it.
                toggleSoftInputFromWindow(view.windowToken, 0, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    fun logError(ex: Throwable?) {
        // A null throwable is ignored.
        if (ex != null) {
            println(ex.message)

            println("----------Message----------")
            println(ex.cause.toString())

            println("----------Type----------")
            println(ex::class.java.canonicalName)

            val stringWriter = StringWriter()
            ex.printStackTrace(PrintWriter(stringWriter))
            println("----------StackTrace----------")
            println(stringWriter.toString())
            // Falls back to the cause's string when the message is null or empty. That string is
            // "null" when there is no cause either.
            val message = if (ex.message.isNullOrEmpty()) ex.cause.toString() else ex.message
            // Message and stack trace are cut to their first 200 characters each. For example, a
            // 1,500-character trace sends only its opening 200 characters.
            ErrorLoggingTask(ex::class.java.canonicalName, message?.take(200), stringWriter.toString().take(200)).execute {}
        }
    }
}
