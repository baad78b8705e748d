/*
 * Fetches the saved places of the logged-in user, optionally filtered by a FeatureType, and
 * publishes them in one shared LiveData. Each getSavedPlaces call stamps latestRequestTime so the
 * callback ignores answers to earlier requests, and clearSavedPlaces resets the value to null.
 */
package kw.gov.paci.kuwaitfinderandroid.data.repositories

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.GetSavedPlacesTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SavedPlaceItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

object SavedPlacesRepo {
    private val data: MutableLiveData<ArrayList<SavedPlaceItem>> = MutableLiveData()
    private val savedPlaceTask = GetSavedPlacesTask()

    private lateinit var latestRequestTime: Date

    fun initSavedPlaceRepo(): MutableLiveData<ArrayList<SavedPlaceItem>> {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        return data
    }

    fun getSavedPlaces(placeType: FeatureType?) {
        // Without a logged-in user the list is set to null and no request is sent.
        if(!Storage.hasLoggedInUser()) {
            data.value = null
            return
        }

        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        savedPlaceTask.execute(placeType) { result ->
            if(result == null)
               // A missing or failed result sets null; no error message is shown here.
               data.value = null
            else if (result.isSuccessful) {
                // Responses of older requests are ignored
                if (!result.requestTime.before(latestRequestTime)) {
                    var deserialized: Any? = null
                    val gson = Gson()
                    try {
                        // Each raw entry is re-serialized to map it onto the item type
                        val parsedItems = ArrayList<SavedPlaceItem>()
                        // A null or non-list payload throws, is logged, and leaves an empty list,
                        // which is then posted like a genuine empty answer.
                        for (item in result.result as ArrayList<*>) {
                            parsedItems.add(gson.fromJson(gson.toJson(item), SavedPlaceItem::class.java))
                        }
                        deserialized = parsedItems
                    } catch (e: Exception) {
                        KuwaitFinderApplication.instance.logError(e)
                    }
                    val items = deserialized as ArrayList<SavedPlaceItem>? ?: ArrayList()

                    // postValue hands the list to the main thread later, so it is not visible in
                    // data.value immediately after this line.
                    data.postValue(items)
                }
            } else {
                data.value = null
            }
        }
    }

    fun clearSavedPlaces(){
        data.value = null
    }
}
