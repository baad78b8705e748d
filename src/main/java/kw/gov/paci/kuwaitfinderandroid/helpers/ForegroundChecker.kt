/*
 * Tracks app visibility through Activity lifecycle callbacks. isForeground follows any activity's
 * resume and pause, while isApplicationVisible follows only MainActivity's start, resume and stop.
 * On each resume of a BaseActivity that passes a location-permission check, the GPS logging
 * service is started. init must run before getInstance, because the lateinit instance throws until
 * it is assigned.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kw.gov.paci.kuwaitfinderandroid.BaseActivity
import kw.gov.paci.kuwaitfinderandroid.MainActivity

/**
 * Checks whether the app is in the foreground or not.
 *
 * Create ONE TIME.
 */
class ForegroundChecker : Application.ActivityLifecycleCallbacks {
    /**
     * @return [Boolean] Whether the app is in the foreground or not.
     */
    var isForeground: Boolean = false
        private set
    /**
     * Starts true and changes only on MainActivity callbacks, so other activities never affect it.
     */
    var isApplicationVisible = true
        private set

    /**
     * Registers a newly created checker rather than the receiver, so the registered object is the
     * one getInstance returns.
     */
    fun init(app: Application) {
        instance = ForegroundChecker()
        app.registerActivityLifecycleCallbacks(getInstance())
    }

    override fun onActivityCreated(p0: Activity, p1: Bundle?) {
    }

    override fun onActivityDestroyed(p0: Activity) {
    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
    }

    override fun onActivityStopped(p0: Activity) {
        if(p0 is MainActivity) isApplicationVisible = false
    }

    /**
     * Runs on every resume, so initGPSLoggingService can be called many times and must tolerate
     * repeated calls.
     */
    override fun onActivityResumed(p0: Activity) {
        if(p0 is MainActivity) isApplicationVisible = true
        isForeground = true

        val baseActivity = p0 as? BaseActivity
        if (baseActivity?.checkLocationPermissions(false) == true)
            baseActivity.initGPSLoggingService()
    }

    override fun onActivityStarted(p0: Activity) {
        if(p0 is MainActivity) isApplicationVisible = true
    }

    override fun onActivityPaused(p0: Activity) {
        isForeground = false
    }

    companion object {
        private lateinit var instance: ForegroundChecker

        fun getInstance(): ForegroundChecker {
            return instance
        }
    }
}
