/*
 * Base for API calls: a subclass names the REST method and can change the server URL or the
 * parameters, and execute sends them as a GET through GsonRequest on the app's request queue. The
 * parameters map persists between calls. Caller fields are added once while it is empty, and
 * onPreExecute rewrites the per-call user, time and location fields on every execute. The whole
 * key=value string is encrypted and sent as the single params query value, and the handler gets
 * the decoded object or null.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks

import com.android.volley.Request
import com.android.volley.Response
import java.net.URLEncoder
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.communication.GsonRequest
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ErrorLoggingTask
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Device
import kw.gov.paci.kuwaitfinderandroid.helpers.Encryptor
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

abstract class BaseTask<T>(private val clazz: Class<T>, private val isHighPriority: Boolean) {

    protected var parameters: HashMap<String, String> = HashMap()

    fun execute(completionHandler: ((T?) -> Unit)) {

        // Runs on the first execute and after clearParameters; otherwise the caller fields from an
        // earlier call are reused.
        if (parameters.size == 0) {
            initializeParameters()
        }

        onPreExecute()

        val url = builderURL()

        // The request is a Volley GET. Both listeners end in completionHandler, with null meaning
        // failure.
        val jsonObjectRequest = GsonRequest(
            Request.Method.GET,
            url,
            Response.ErrorListener { error ->
                if (javaClass.simpleName != ErrorLoggingTask::class.java.simpleName) {
                    // Errors from a task whose class has ErrorLoggingTask's simple name are not
                    // logged, so a failed log request does not start another one.
                    KuwaitFinderApplication.instance.logError(error)
                }
                completionHandler(null)
            },
            clazz,
                Response.Listener<T> { response ->
                completionHandler(response)
            },
            isHighPriority
        )

        // Access the RequestQueue through your singleton class.
        KuwaitFinderApplication.instance.addToRequestQueue(jsonObjectRequest)
    }

    private fun builderURL(): String {
        val serverURL = getServerURL()
        val restMethod = getRestMethod()
        val parametersAsString =
            URLEncoder.encode(Encryptor.encrypt(getParametersAsString()), "UTF-8")
        // URLEncoder writes spaces as + and a literal + as %2B, so the replace touches only
        // spaces: a b+c becomes a+b%2Bc, then a%20b%2Bc.
        return "$serverURL$restMethod?params=${parametersAsString.replace("+", "%20") }"
    }

    private fun getParametersAsString(): String {
        val stringBuilder = StringBuilder()
        // HashMap order is unspecified, so the key order in the string can differ between calls.
        for (key in parameters.keys) {
            val encodedParameterValue = URLEncoder.encode(parameters[key], "UTF-8")
            stringBuilder.append("$key=${encodedParameterValue.replace("+", "%20") }&")
        }
        // Drops the trailing & left by the loop: a=1&b=2& becomes a=1&b=2.
        stringBuilder.deleteCharAt(stringBuilder.length - 1)
        return stringBuilder.toString()
    }

    protected abstract fun getRestMethod(): String

    protected open fun getServerURL(): String {
        return Storage.serverURL
    }

    protected open fun initializeParameters() {
        //DeviceId
        parameters["callerid"] = Device.deviceID
        //DeviceType
        parameters["callertype"] = "Android" + Device.deviceModel
        //DeviceAppVersion
        parameters["callerversion"] = KuwaitFinderApplication.instance.APP_VERSION
        //DeviceOsVersion
        parameters["calleros"] = Device.callerOS
        //Language
        parameters["language"] = Storage.getCurrentLanguage().toString()
    }

    protected fun clearParameters() {
        parameters.clear()
    }

    protected open fun onPreExecute() {
        //REQUEST_TIME
        parameters["requesttime"] = DateManager.getCurrentDateAsString()
        //USER_ID
        parameters["username"] = AccountManager.username
        parameters["userid"] = Storage.userId ?: ""
        parameters["userlogintype"] = Storage.userLoginType ?: ""
        parameters["currentlocationx"] = GPSLocationManager.locationX?.toString() ?: ""
        parameters["currentlocationy"] = GPSLocationManager.locationY?.toString() ?: ""
    }

    protected open fun onPostExecute(response: T): T {
        return response
    }

}
