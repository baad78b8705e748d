/*
 * Volley request that turns the response body into an instance of clazz with Gson and hands it to
 * the listener. It carries a HIGH or LOW priority chosen at construction, along with a fixed retry
 * policy.
 */
package kw.gov.paci.kuwaitfinderandroid.communication

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import java.nio.charset.Charset
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication

class GsonRequest<T>(method: Int, url: String, errorListener: Response.ErrorListener, private val clazz: Class<T>, private val listener: Response.Listener<T>, isHighPriority: Boolean) : com.android.volley.Request<T>(method, url, errorListener) {

    private val gson = Gson()
    private var priority = Request.Priority.LOW

    init {

        priority = if (isHighPriority) Request.Priority.HIGH else Request.Priority.LOW


        // 6000 ms timeout, one retry and a 1.0 backoff multiplier, so the retry waits up to 12000
        // ms.
        retryPolicy = DefaultRetryPolicy(60 * 100, 1, 1.0f)


    }

    override fun getPriority(): Request.Priority {
        return priority
    }

    override fun deliverResponse(response: T) {
        listener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        try {
            // The body is decoded with the charset named in the headers, or ISO-8859-1 when none
            // is given.
            var json = String(response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
            return Response.success(
                    gson.fromJson(json, clazz),
                    HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: Exception) {
            KuwaitFinderApplication.instance.logError(e)
            return Response.error(ParseError(e))
        }

    }

}
