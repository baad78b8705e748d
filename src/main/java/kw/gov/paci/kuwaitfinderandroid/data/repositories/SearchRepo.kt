/*
 * Holds paged search results in one shared LiveData that callers get from initSearchResult and
 * then fill through getSearchResult. Each call runs the shared search task. Its callback either
 * replaces the list when startIndex is 0 or appends the new page to it. Before that, it drops any
 * response whose request time is older than the last accepted one. The endOfResults flag stops
 * further page requests once a short or empty page has arrived, and only a call with startIndex 0
 * resets it.
 */
package kw.gov.paci.kuwaitfinderandroid.data.repositories

import androidx.lifecycle.MutableLiveData
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.SearchTask
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

object SearchRepo {

    /**
     * One task instance serves every search call.
     */
    private val searchTask = SearchTask()

    /**
     * A null value means cleared or failed on the first page, while an empty list means the search
     * found nothing.
     */
    private val data: MutableLiveData<ArrayList<BaseSearchItem>> = MutableLiveData()
    /**
     * initSearchResult must run before any response arrives, because reading this uninitialised
     * lateinit property throws.
     */
    private lateinit var latestRequestTime: Date
    private var endOfResults = false

    fun initSearchResult(): MutableLiveData<ArrayList<BaseSearchItem>> {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        return data
    }

    /**
     * Removes the first item with a matching ID in place, then posts the same list so observers
     * refresh. If no item matches, indexOfFirst gives -1 and nothing is removed.
     */
    fun removeItem(id: String) {
        val currentList = data.value
        currentList?.indexOfFirst { it.ID == id }?.let { index ->
            if (index >= 0 && index < currentList.size)
                currentList.removeAt(index)
        }
        if (data.value != null) {
            data.postValue(currentList)
        }
    }

    fun getSearchResult(
        mapExtent: MapExtent, searchText: String,
        startIndex: Int, isNearBy: Boolean = false, endOfResultsCallback: ()->Unit
    ) {
        // A new search (index 0) forgets that an earlier search reached its end.
        if (startIndex == 0)
            endOfResults = false
        if (endOfResults) {
            endOfResultsCallback()
            return
        }
        searchTask.execute(mapExtent, searchText, startIndex, isNearBy) { results ->
            when{
                results == null && startIndex == 0 -> data.value = null
                // On a later page a missing response keeps the earlier pages and only re-notifies
                // observers.
                results == null && startIndex > 0 -> data.value = data.value
                results != null -> {
                    if (results.isSuccessful) {
                        // responses to requests older than the latest one are ignored
                        if (results.requestTime == latestRequestTime || results.requestTime.after(latestRequestTime)) {
                            // The accepted response's time becomes the bar that later responses
                            // must meet.
                            latestRequestTime = results.requestTime
                            val resultList = results.getResultOfDynamicTypes()
                            if ((results.result == null || resultList.size == 0) && startIndex == 0)
                                data.value = arrayListOf()
                            else if ((results.result != null && resultList.size != 0) || startIndex <= 0) {
                                // Without config the page size is 1, and any size % 1 is 0, so
                                // then only an empty page marks the end.
                                val pageSize = Storage.config?.search?.pageSize ?: 1
                                // a page that is not a full page is the last one
                                if (resultList.size % pageSize != 0) {
                                    endOfResults = true
                                    endOfResultsCallback()
                                }
                                when(startIndex) {
                                    0 -> data.value = resultList
                                    else -> {
                                        // Builds a fresh list from the old items plus the new
                                        // page, so LiveData receives a new instance.
                                        val list: ArrayList<BaseSearchItem> = arrayListOf()
                                        list.addAll(data.value ?: arrayListOf())
                                        list.addAll(resultList)
                                        data.value = list
                                    }
                                }
                            }
                            else {
                                // Reached by an empty later page: with 40 results and pageSize 20,
                                // the request at startIndex 40 returns nothing and ends here.
                                endOfResults = true
                                endOfResultsCallback()
                            }
                        }
                    }
                    else {
                        when{
                            startIndex == 0 -> data.value = null
                            startIndex > 0 -> data.value = data.value
                        }
                    }
                    // The snackbar appears only for unsuccessful responses that carry an error,
                    // with a default text when the message is null.
                    val serverError = results.error
                    if (!(results.isSuccessful) && serverError != null) {
                        MainActivity.showSnackbarMessage(serverError.errorMessage ?: "Server Error")
                    }
                }
            }
        }
    }

    fun clearSearchResult() {
        data.value = null
    }

}
