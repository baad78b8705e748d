/*
 * Sends a single identify query for a map point through IdentifySearchTask and publishes the
 * parsed items in one shared LiveData, with no paging. identifyPoint stamps latestRequestTime
 * before each call so the callback can drop answers to older requests, and clearIdentify resets
 * the published value to null.
 */
package kw.gov.paci.kuwaitfinderandroid.data.repositories

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.IdentifySearchTask
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.IdentifySearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager

object IdentifyRepo {
    private val data: MutableLiveData<ArrayList<IdentifySearchItem>> = MutableLiveData()
    private val identifyTask = IdentifySearchTask()

    private lateinit var latestRequestTime: Date

    fun initIdentify(): MutableLiveData<ArrayList<IdentifySearchItem>> {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        return data
    }

    fun identifyPoint(x: Double, y: Double, mapLevel: Int?, mapScale: Double?, mapExtent: MapExtent) {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        identifyTask.execute(x, y, mapLevel, mapScale, mapExtent) { result ->
            if(result == null)
                // A missing result or a failure sets null, while a successful empty answer posts
                // an empty list, so observers can tell no hits apart from no answer.
                data.value = null
            else if(result.isSuccessful) {
                // Responses of older requests are ignored
                if (!result.requestTime.before(latestRequestTime)) {
                    var deserialized: Any? = null
                    val gson = Gson()
                    try {
                        // Each raw entry is re-serialized to map it onto the item type
                        val parsedItems = ArrayList<IdentifySearchItem>()
                        // A null or non-list payload throws here and is logged, leaving items
                        // empty.
                        for (item in result.result as ArrayList<*>) {
                            parsedItems.add(gson.fromJson(gson.toJson(item), IdentifySearchItem::class.java))
                        }
                        deserialized = parsedItems
                    } catch (e: Exception) {
                        KuwaitFinderApplication.instance.logError(e)
                    }
                    val items = deserialized as ArrayList<IdentifySearchItem>? ?: ArrayList()

                    // postValue queues the update for the main thread rather than setting it at
                    // once, unlike the null assignments in the other branches.
                    data.postValue(items)
                }
            } else {
                data.value = null

                if(!result.isSuccessful) {
                    if(result.error != null) {
                        // The snackbar shows the error's message, or the fallback text when it has
                        // none; nothing is shown without an error object.
                        MainActivity.showSnackbarMessage(
                            result.error.errorMessage ?: "Server Error"
                        )
                    }
                }
            }
        }
    }

    fun clearIdentify(){
        data.value = null
    }
}
