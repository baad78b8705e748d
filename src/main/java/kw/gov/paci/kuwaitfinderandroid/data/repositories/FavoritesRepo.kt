/*
 * Loads favorites search results page by page into one shared LiveData. startIndex 0 starts a new
 * search and replaces the list, while a positive startIndex appends the page to what data already
 * holds. After a short page, or an empty later page, endOfResults is set, and later calls skip the
 * server and only run endOfResultsCallback until an index-0 search resets it. As in autocomplete,
 * responses stamped before latestRequestTime are dropped, so initFavoritesResult must set it
 * first.
 */
package kw.gov.paci.kuwaitfinderandroid.data.repositories

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.FavoritesSearchTask
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

object FavoritesRepo {
    lateinit var latestRequestTime: Date
    val data = MutableLiveData<ArrayList<FavoritesSearchItem>?>()

    private val favoritesSearchTask = FavoritesSearchTask()

    /**
     * While this is true, calls with a positive startIndex never reach FavoritesSearchTask.
     */
    private var endOfResults = false

    fun initFavoritesResult(): MutableLiveData<ArrayList<FavoritesSearchItem>?> {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())

        return data
    }

    fun getFavoritesResult(mapExtent: MapExtent, startIndex: Int, searchText: String,
                           endOfResultsCallback:() -> Unit) {
        // if search from start meaning new search >> then reset flag for ned of results
        if (startIndex == 0) {
            endOfResults = false
        }
        // if end of results >> will NOT call server
        if (endOfResults) { // already reach end of results
            endOfResultsCallback.invoke()
            return
        }
        // A stale response falls through silently: data keeps its value and endOfResultsCallback
        // is not run.
        favoritesSearchTask.execute(mapExtent, searchText, startIndex) {result ->
            if (result == null && startIndex == 0) { // back error
                data.value = null
            } else if (result == null && startIndex > 0){ // back error but not first time to call (keep previous data)
                // Assigning data its own value re-notifies observers with the unchanged list, so
                // earlier pages stay shown.
                data.value = data.value
            } else if (result != null) {
                if (result.isSuccessful) {
                    // make sure the result is NOT old
                    if (result.requestTime.after(latestRequestTime) || result.requestTime == latestRequestTime) {
                        // The stamp is advanced before conversion, so even a response that fails
                        // to parse blocks older ones.
                        latestRequestTime = result.requestTime
                        val gson = Gson()
                        // A conversion failure yields an empty list here, not null. A failed first
                        // page therefore shows no results, and a failed later page ends paging.
                        val resultList = (try {
                            // now turn unserialized result into a real
                            if (ArrayList::class.java.simpleName == FavoritesSearchItem::class.java.simpleName) { //single object
                                gson.fromJson(
                                    gson.toJson(result.result),
                                    FavoritesSearchItem::class.java
                                )
                            } else { // list
                                val list = arrayListOf<FavoritesSearchItem>()
                                (result.result as ArrayList<*>).forEach {
                                    list.add(
                                        gson.fromJson(
                                            gson.toJson(it),
                                            FavoritesSearchItem::class.java
                                        )
                                    )
                                }
                                list
                            }
                        } catch (e: Exception) {
                            KuwaitFinderApplication.instance.logError(e)
                            null // just in case error
                        }) as ArrayList<FavoritesSearchItem>? ?: arrayListOf()
                        // results exist or this is a later page
                        if (result.result != null && resultList.size != 0 || startIndex != 0) {
                            // Cases: a non-empty page passes both checks. An empty page at
                            // startIndex 0 fails the outer check and sets data to an empty list.
                            // An empty page at a positive startIndex fails this check and ends
                            // results.
                            if (result.result != null && resultList.size != 0 || startIndex <= 0) {
                                // With no configured page size the divisor is 1, so size % 1 is
                                // always 0 and only an empty later page can end results.
                                val pageSize = Storage.config?.search?.pageSize ?: 1
                                // a partial page means end of results
                                if (resultList.size %  pageSize != 0) {
                                    // Example: with pageSize 20, a page of 20 keeps paging, while
                                    // a page of 7 gives 7 % 20 = 7 and ends results before data
                                    // gets those 7.
                                    endOfResults = true
                                    endOfResultsCallback.invoke()
                                }
                                // first page
                                if (startIndex == 0) {
                                    data.value = resultList
                                } else { // append next to previous
                                    // A new list holding the old items then the new page is built,
                                    // so observers receive a fresh instance.
                                    val dataList = arrayListOf<FavoritesSearchItem>().apply {
                                        addAll((data.value) ?: ArrayList())
                                        addAll(resultList)
                                    }
                                    data.value = dataList
                                }
                            } else { // end of results
                                endOfResults = true
                                endOfResultsCallback.invoke()
                            }
                        } else {
                            data.value = arrayListOf()
                        }
                    }
                } else {
                    // endOfResults is untouched here, so the same page can be requested again.
                    if (startIndex == 0) data.value = null
                    else if (startIndex > 0) data.value = data.value
                }
                if (!result.isSuccessful && result.error != null) {
                    MainActivity.showSnackbarMessage(result.error?.errorMessage ?: "Server Error")
                }
            }
        }
    }

}
