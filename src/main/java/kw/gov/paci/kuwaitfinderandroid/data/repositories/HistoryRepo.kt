/*
 * Loads history items page by page through HistorySearchTask and publishes the accumulated list in
 * one shared LiveData. Callers take the LiveData from initHistoryResult, then call
 * getHistoryResult with startIndex 0 for a fresh load and with larger indexes to append pages.
 * endOfResults holds the paging state, and latestRequestTime filters out responses to superseded
 * requests.
 */
package kw.gov.paci.kuwaitfinderandroid.data.repositories

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.HistorySearchTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.HistorySearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

object HistoryRepo {
    private val data: MutableLiveData<ArrayList<HistorySearchItem>> = MutableLiveData()
    /**
     * Set when a page comes back empty or short; while true, later pages skip the request and only
     * fire the callback. A startIndex of 0 resets it.
     */
    private var endOfResults = false

    private val historySearchTask = HistorySearchTask()

    /**
     * Successful responses whose requestTime is earlier than this belong to a superseded request
     * and are dropped; equal times are kept.
     */
    private lateinit var latestRequestTime: Date

    fun initHistoryResult(): MutableLiveData<ArrayList<HistorySearchItem>> {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        return data
    }

    fun getHistoryResult(startIndex: Int, endOfResultsCallback: () -> Unit) {
        if (startIndex == 0) endOfResults = false

        if (endOfResults) {
            endOfResultsCallback()
            return
        }

        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        historySearchTask.execute(startIndex) { result ->
            if (result == null && startIndex == 0)
                // With no result, the first page clears the list to null, while a later page
                // re-assigns the current value so observers are notified again.
                data.value = null
            else if (result == null && startIndex > 0) {
                data.value = data.value
            } else if (result != null) {
                if (result.isSuccessful) {
                    // Responses of older requests are ignored
                    if (!result.requestTime.before(latestRequestTime)) {
                        var deserialized: Any? = null
                        val gson = Gson()
                        try {
                            // Each raw entry is re-serialized to map it onto the item type
                            val parsedItems = ArrayList<HistorySearchItem>()
                            // A null or non-list payload throws here; it is logged and items
                            // becomes empty.
                            for (item in result.result as ArrayList<*>) {
                                parsedItems.add(gson.fromJson(gson.toJson(item), HistorySearchItem::class.java))
                            }
                            deserialized = parsedItems
                        } catch (e: Exception) {
                            KuwaitFinderApplication.instance.logError(e)
                        }
                        val items = deserialized as ArrayList<HistorySearchItem>? ?: ArrayList()

                        if ((result.result == null || items.size == 0) && startIndex == 0) {
                            data.value = ArrayList<HistorySearchItem>()
                        } else if ((result.result == null || items.size == 0) && startIndex > 0) {
                            endOfResults = true
                            endOfResultsCallback()
                        } else {
                            // A short page ends paging: with pageSize 20, 13 items leave remainder
                            // 13 and set endOfResults, while 20 items leave 0. Without a
                            // configured size the divisor is 1, so only an empty page ends paging.
                            // The callback fires before the list below is updated.
                            if (items.size % (Storage.config?.search?.pageSize ?: 1) != 0) {
                                endOfResults = true
                                endOfResultsCallback()
                            }

                            if (startIndex == 0) data.value = items
                            else {
                                // Appending builds a new list of the old items followed by the new
                                // ones, so observers receive a fresh instance.
                                val packResult = ArrayList<HistorySearchItem>()
                                packResult.addAll(data.value ?: ArrayList())

                                packResult.addAll(items)
                                data.value = packResult
                            }
                        }
                    }
                } else {
                    if (startIndex == 0)
                        data.value = null
                    else if (startIndex > 0) {
                        data.value = data.value
                    }
                }

                // A failure shows the error's message, or the fallback text, and only when an
                // error object exists.
                if (!result.isSuccessful) {
                    if (result.error != null) {
                        MainActivity.showSnackbarMessage(
                            result.error.errorMessage ?: "Server Error"
                        )
                    }
                }
            }
        }
    }
}
