/*
 * Bridges a WebView's street view page and Android. getParamsArray fills one JSON object with
 * caller, user, location and map details for a request. The page answers through the two
 * @JavascriptInterface methods, which post to LiveData that observers read. All state lives in the
 * companion object, so every instance shares the same LiveData and the same params object, and
 * each init re-puts the caller fields into it. A snapped reply is published only when its
 * requestTime equals the one most recently stamped by getParamsArray.
 */
package kw.gov.paci.kuwaitfinderandroid.bridge

import android.webkit.JavascriptInterface
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Device
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import org.json.JSONObject

class JSApiViewModel : ViewModel() {

    companion object {
        private val hasStreetViewImage = MutableLiveData<Boolean>()
        private val isStreetViewReady = MutableLiveData<Boolean>()
        /**
         * Mutated in place on each getParamsArray call; the returned array wraps this very object,
         * not a copy.
         */
        private val params = JSONObject()
    }

    fun getHasStreetViewImageObserver(): MutableLiveData<Boolean> = hasStreetViewImage

    fun getIsStreetViewReadyObserver(): MutableLiveData<Boolean> = isStreetViewReady

    fun hasStreetViewImageOff() {
        hasStreetViewImage.postValue(false)
    }

    fun hasStreetViewImage(): Boolean {
        // False until a value has been posted, since value is null before then.
        return hasStreetViewImage.value ?: false
    }

    fun isStreetViewReady(): Boolean {
        return isStreetViewReady.value ?: false
    }

    init {
        params.put("callerID", Device.deviceID)
        params.put("callerType", "Android" + Device.deviceModel)
        params.put("callerVersion", KuwaitFinderApplication.instance.APP_VERSION)
        params.put("callerOS", Device.callerOS)
    }

    @Synchronized
    fun getParamsArray(x: Double?, y: Double?, title: String): Array<Any> {
        params.put("basemap", Storage.getSelectedLayer())
        // lat takes y and lon takes x; a null coordinate is written as the text null.
        params.put("lat", y.toString())
        params.put("lon", x.toString())
        params.put("currentLocationX", GPSLocationManager.locationX?.toString() ?: "")
        params.put("currentLocationY", GPSLocationManager.locationY?.toString() ?: "")
        params.put("title", title)
        params.put("userID", Storage.userId ?: "")
        params.put("username", AccountManager.username)
        params.put("userLoginType", Storage.userLoginType ?: "")
        params.put("requestTime", DateManager.getCurrentDateAsString())
        return arrayOf<Any>(params)
    }

    @Synchronized
    @JavascriptInterface
    fun streetViewSnapped(response: Any) {
        if (response is JSONObject) {
            val requestTime =
                DateManager.getDateFromString(response.getString("requestTime"))
            val requestTimeFromParams =
                DateManager.getDateFromString(params.getString("requestTime"))
            if (requestTime == requestTimeFromParams) {
                // postValue hands the update to the main thread, since JavascriptInterface calls
                // arrive on another thread.
                hasStreetViewImage.postValue(response.getBoolean("snapped"))
            }
        }
    }

    @JavascriptInterface
    fun streetViewReady(response: Any) {
        isStreetViewReady.postValue(((response as JSONObject).getBoolean("ready")))
    }

}
