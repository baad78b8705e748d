/*
 * Pages what-is-here results for a map extent and civilID into one shared LiveData, obtained from
 * initWhatIsHere. It follows the same steps as search paging: a call with startIndex 0 replaces
 * the list and resets endOfResults, later indexes append, and a short or empty page ends paging.
 * Unlike search, it stamps latestRequestTime before each request and never advances it from
 * responses. So only responses stamped at or after the most recent call are kept.
 */
package kw.gov.paci.kuwaitfinderandroid.data.repositories

import androidx.lifecycle.MutableLiveData
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.WhatIsHereSearchTask
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

object WhatIsHereRepo {

    private val whatIsHereTask = WhatIsHereSearchTask()

    private val data: MutableLiveData<ArrayList<BaseSearchItem>> = MutableLiveData()
    /**
     * initWhatIsHere or getWhatIsHere must set this before a response is compared against it.
     */
    private lateinit var latestRequestTime: Date
    /**
     * Once true, only a call with startIndex 0 clears it. Until then, every call just fires
     * endOfResultsCallback.
     */
    private var endOfResults = false

    fun initWhatIsHere(): MutableLiveData<ArrayList<BaseSearchItem>> {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        return data
    }

    /**
     * Null tells observers that no results are shown.
     */
    fun clearWhatIsHere() {
        data.value = null
    }

    /**
     * startIndex 0 starts a fresh lookup, while larger values request the pages that follow.
     */
    fun getWhatIsHere(
        mapExtent: MapExtent, civilID: String,
        startIndex: Int, endOfResultsCallback: ()->Unit
    ) {
        if (startIndex == 0)
            endOfResults = false
        if (endOfResults) {
            endOfResultsCallback()
            return
        }
        // Set before each request, so only responses to the most recent call are accepted below.
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        whatIsHereTask.execute(mapExtent, civilID, startIndex) { results ->
            when{
                // With no response, the first page clears the list. A later page re-assigns the
                // current list so observers fire while earlier pages stay.
                results == null && startIndex == 0 -> data.value = null
                results == null && startIndex > 0 -> data.value = data.value
                results != null -> {
                    if (results.isSuccessful) {
                        // only the response to the latest request is used
                        if (!results.requestTime.before(latestRequestTime)) {
                            val resultList = results.getResultOfDynamicTypes()
                            // An empty first page publishes an empty list rather than null, which
                            // sets "nothing here" apart from a failure.
                            if ((results.result == null || resultList.size == 0) && startIndex == 0)
                                data.value = arrayListOf()
                            else if ((results.result != null && resultList.size != 0) || startIndex <= 0) {
                                // With no config, pageSize is 1 and every count divides evenly, so
                                // only an empty page ends paging.
                                val pageSize = Storage.config?.search?.pageSize ?: 1
                                // a page that is not a full page is the last one
                                if (resultList.size % pageSize != 0) {
                                    endOfResults = true
                                    endOfResultsCallback()
                                }
                                when (startIndex) {
                                    0 -> data.value = resultList
                                    else -> {
                                        // Old items are copied first, so the new page appears
                                        // after them in a new list instance.
                                        val list: ArrayList<BaseSearchItem> = arrayListOf()
                                        list.addAll(data.value ?: arrayListOf())
                                        list.addAll(resultList)
                                        data.value = list
                                    }
                                }
                            }
                            else {
                                // An empty page after the first ends paging without changing the
                                // list.
                                endOfResults = true
                                endOfResultsCallback()
                            }
                        }
                    }
                    else {
                        when{
                            // A failed response is handled like a missing one, clearing the first
                            // page and re-notifying on later ones.
                            startIndex == 0 -> data.value = null
                            startIndex > 0 -> data.value = data.value
                        }
                    }
                    // The error snackbar appears only when the response failed and carries an
                    // error object.
                    val serverError = results.error
                    if (!(results.isSuccessful) && serverError != null) {
                        MainActivity.showSnackbarMessage(serverError.errorMessage ?: "Server Error")
                    }
                }
            }
        }
    }


}
