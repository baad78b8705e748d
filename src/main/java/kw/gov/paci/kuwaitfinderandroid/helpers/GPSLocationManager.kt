/*
 * Holds the latest Android Location and ArcGIS location in shared mutable state and answers
 * position, speed, heading, time and accuracy queries from them. Callers feed updates through the
 * two setters. isGPSEnabled clears both when neither the GPS nor the network provider is on.
 * Coordinate readers prefer the ArcGIS position and fall back to the Android one. Other readers
 * mostly prefer the Android location. requestGPSLocation asks Play Services to check location
 * settings and, when they can be fixed, shows the system resolution prompt.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.Location
import android.location.LocationManager
import androidx.fragment.app.FragmentActivity
import com.esri.arcgisruntime.location.LocationDataSource
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication

object GPSLocationManager {
    private var lastKnownLocation: Location? = null
    private var esriLocationDisplay: LocationDataSource.Location? = null

    fun isGPSEnabled(): Boolean {
        val locationManager: LocationManager = KuwaitFinderApplication.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled: Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Clearing on disable stops stale fixes from being reported after location is switched
        // off.
        if (!enabled) {
            lastKnownLocation = null
            esriLocationDisplay = null
        }
        return enabled
    }

    fun setLastKnownLocation(location: Location) {
        lastKnownLocation = location
    }

    fun setEsriLocationDisplay(location: LocationDataSource.Location) {
        esriLocationDisplay = location
    }

    fun requestGPSLocation(activity: Activity? = null, fragmentActivity: FragmentActivity? = null) {
        // Returns quietly when both are null; activity wins when both are given.
        val finalActivity: Activity = activity ?: fragmentActivity ?: return

        val locationRequest: LocationRequest = LocationRequest()
        locationRequest.setInterval(10000)
        locationRequest.setFastestInterval(5000)
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(finalActivity)
        val task: com.google.android.gms.tasks.Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
        // Only failures are handled. A resolvable failure opens the prompt, whose result goes to
        // the activity with GPS_REQUEST_CODE; other failures and success do nothing here.
        task.addOnFailureListener(OnFailureListener { e ->
            if (e is ResolvableApiException) {
                try {
                    e.startResolutionForResult(finalActivity, KuwaitFinderApplication.GPS_REQUEST_CODE)
                } catch (sendEx: IntentSender.SendIntentException) {
                    KuwaitFinderApplication.instance.logError(sendEx)
                }
            }
        })
    }

    val locationX: Double? get() {
        var x: Double? = esriLocationDisplay?.position?.x
        if (x == null)
            x = lastKnownLocation?.longitude
        // Negative coordinates are treated as no position, so a value like -1.0 returns null.
        x = if ((x != null) && x < 0) null else x
        return if (x != null) String.format(Locale.ENGLISH, "%.6f", x).toDouble() else null
    }

    val locationY: Double? get() {
        var y: Double? = esriLocationDisplay?.position?.y
        if (y == null)
            y = lastKnownLocation?.latitude
        y = if ((y != null) && y < 0) null else y
        return if (y != null) String.format(Locale.ENGLISH, "%.6f", y).toDouble() else null
    }

    val esriX: Double? get() {
        val x: Double? = esriLocationDisplay?.position?.x
        return if (x != null) String.format(Locale.ENGLISH, "%.6f", x).toDouble() else null
    }

    val esriY: Double? get() {
        val y: Double? = esriLocationDisplay?.position?.y
        return if (y != null) String.format(Locale.ENGLISH, "%.6f", y).toDouble() else null
    }

    fun getLocationSpeed(): Float {
        if (lastKnownLocation != null && ((lastKnownLocation?.speed ?: 0.0f) > 0)) {
            // m/s to km/h
            return (lastKnownLocation?.speed ?: 0.0f) * 3.6f
        }
        return 0.0f
    }

    /**
     * The format rounds to one decimal, so 1549 m gives 1.5.
     */
    private fun getDistanceInKilometers(distance: Long): Double = String.format(Locale.ENGLISH, "%.1f", distance/1000.0).toDouble()

    /**
     * Values from 100 to 999 round up to the next hundred, for example 234 becomes 300; values
     * below 100 round up to the next ten, for example 37 becomes 40.
     */
    private fun normalizeManeuverDistance(distance: Long): Long {
        return if (distance in 100..999)
            ceil(distance / 100.0).toLong() * 100
        else if (distance >= 100)
            distance
        else
            ceil(distance / 10.0).toLong() * 10
    }

    /**
     * Results of 1000 or more are returned in kilometres and smaller ones in metres, so callers
     * must know which unit applies from the input. A value of 950 normalizes to 1000 and is then
     * capped at 900.0.
     */
    fun formatDistance(distance: Long): Double {
        return if (distance >= 1000)
            getDistanceInKilometers(distance)
        else {
            val normalizedDistance: Long = normalizeManeuverDistance(distance)
            if (normalizedDistance < 1000L) normalizedDistance.toDouble() else 900.0
        }
    }

    fun getLocationHeading(): Float {
        // Prefers the Android bearing, then the ArcGIS course, then 0.
        return lastKnownLocation?.bearing ?: (esriLocationDisplay?.course ?: 0.0).toFloat()
    }

    fun getLocationTime(): String {
        // Returns an empty string when no Android fix is stored.
        return lastKnownLocation?.let { Storage.serverDateFormat.format(Date(it.time)) } ?: ""
    }

    /**
     * Estimates a count from accuracy bands, not real satellites. Accuracy 0–60 gives 5 (60
     * included), above 60 up to 300 gives 3, above 300 gives 2, and a negative value gives -1. The
     * ArcGIS accuracy is used only when no Android location is stored, and -1 is returned when
     * there is neither.
     */
    fun getNumOfSatellites(): Int {
        lastKnownLocation?.let {
            if (it.accuracy in 0.0f..60.0f)
                return 5
            else if (it.accuracy in 60.0f..300.0f)
                return 3
            else if (it.accuracy > 300.0f)
                return 2
            else
                return -1
        } ?: esriLocationDisplay?.let {
            return if (it.horizontalAccuracy in 0.0..60.0)
                5
            else if (it.horizontalAccuracy in 60.0..300.0)
                3
            else if (it.horizontalAccuracy > 300.0)
                2
            else
                -1
        } ?: return -1
    }

    /**
     * Truncates toward zero, so 1.2345 km gives 1234.
     */
    fun getDistanceInMeters(kiloMeters: Double): Int = (kiloMeters * 1000.0).toInt()
}
