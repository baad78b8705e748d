/*
 * Runs advanced searches filtered by gov, nhood, block, street, featureType and mapExtent, and
 * publishes the parsed AdvanceSearchItem list through one shared LiveData that callers get from
 * initAdvanceSearch. Each getAdvanceSearchResult call restamps latestRequestTime and starts
 * AdvanceSearchTask. Its callback drops successful responses older than that stamp, converts the
 * rest with a Gson round trip and replaces data. Failed or missing responses set data to null, and
 * clearAdvanceSearch does the same on demand.
 */
package kw.gov.paci.kuwaitfinderandroid.data.repositories

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.AdvanceSearchTask
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AdvanceSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager

object AdvanceSearchRepo {
    /**
     * This is lateinit, so reading it before initAdvanceSearch or getAdvanceSearchResult assigns
     * it throws UninitializedPropertyAccessException.
     */
    lateinit var latestRequestTime: Date
    val data = MutableLiveData<ArrayList<AdvanceSearchItem>?>()

    private val advanceSearchTask = AdvanceSearchTask()

    fun initAdvanceSearch(): MutableLiveData<ArrayList<AdvanceSearchItem>?> {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())

        return data
    }

    fun getAdvanceSearchResult(
        gov: String = "",
        nhood: String = "",
        block: String = "",
        street: String = "",
        featureType: FeatureType,
        mapExtent: MapExtent
    ) {
        // Restamped before each request; a response whose requestTime is before this stamp is
        // ignored.
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())

        // Example: if a second search starts before the first answers, the stamp moves to the
        // second start time. The first response is then discarded when it arrives if its
        // requestTime is earlier.
        advanceSearchTask.execute(
            gov, nhood, block, street, featureType, mapExtent
        ) { result ->
            if (result == null) {
                data.value = null
            } else {
                if (result.isSuccessful) {
                    // only the latest request updates the data
                    if (!result.requestTime.before(latestRequestTime)) {
                        val gson = Gson()
                        val resultList = try {
                            // now turn unserialized result into a real
                            if (ArrayList::class.java.simpleName == AdvanceSearchItem::class.java.simpleName) { //single object
                                gson.fromJson(
                                    gson.toJson(result.result),
                                    AdvanceSearchItem::class.java
                                )
                            } else { // list
                                val list = arrayListOf<AdvanceSearchItem>()
                                (result.result as ArrayList<*>).forEach {
                                    list.add(
                                        gson.fromJson(
                                            gson.toJson(it),
                                            AdvanceSearchItem::class.java
                                        )
                                    )
                                }
                                list
                            }
                        } catch (e: Exception) {
                            KuwaitFinderApplication.instance.logError(e)
                            null // just in case error
                        }
                        // The whole list is replaced, never merged. A null here means conversion
                        // failed.
                        data.value = resultList as ArrayList<AdvanceSearchItem>?
                    }
                } else {
                    // Unsuccessful responses clear data whatever their age. The snackbar needs an
                    // attached error and falls back to "Server Error" when its errorMessage is
                    // null.
                    data.value = null
                    if (!result.isSuccessful && result.error != null) {
                        MainActivity.showSnackbarMessage(result.error?.errorMessage ?: "Server Error")
                    }
                }
            }
        }
    }

    /**
     * latestRequestTime is left as is, so an in-flight response that is not stale can refill data
     * after this clear.
     */
    fun clearAdvanceSearch() {
        data.value = null
    }
}
