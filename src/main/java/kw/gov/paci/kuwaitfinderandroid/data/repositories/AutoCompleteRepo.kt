/*
 * Fetches autocomplete suggestions for searchText within mapExtent and publishes the parsed
 * AutoCompleteSearchItem list through one shared LiveData returned by initAutoCompleteResult. No
 * stamp is taken when a request starts. Instead, each accepted response moves latestRequestTime to
 * its own requestTime, and responses stamped earlier are dropped. initAutoCompleteResult therefore
 * has to run before any successful response arrives, because the callback reads that lateinit
 * stamp. Failed or missing responses set data to null.
 */
package kw.gov.paci.kuwaitfinderandroid.data.repositories

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.AutoCompleteSearchTask
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AutoCompleteSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager

object AutoCompleteRepo
{
    lateinit var latestRequestTime: Date
    val data = MutableLiveData<ArrayList<AutoCompleteSearchItem>?>()

    private val autoCompleteTask = AutoCompleteSearchTask()

    fun initAutoCompleteResult(): MutableLiveData<ArrayList<AutoCompleteSearchItem>?> {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())

        return data
    }

    fun getAutoCompleteResult(mapExtent: MapExtent, searchText: String) {
        autoCompleteTask.execute(mapExtent, searchText) { result: OperationResult? ->
            if (result == null) { // back error
                data.value = null
            } else {
                if (result.isSuccessful) {
                    // make sure the result is NOT old
                    if (result.requestTime.after(latestRequestTime) || result.requestTime == latestRequestTime) {
                        // Example: with latestRequestTime at t=5, a response stamped t=7 is shown
                        // and moves the stamp to 7. One stamped t=6 that arrives afterwards is
                        // dropped, while another stamped t=7 is still accepted.
                        val gson = Gson()
                        val resultList = try {
                            // now turn unserialized result into a real
                            if (ArrayList::class.java.simpleName == AutoCompleteSearchItem::class.java.simpleName) { //single object
                                gson.fromJson(
                                    gson.toJson(result.result),
                                    AutoCompleteSearchItem::class.java
                                )
                            } else { // list
                                val list = arrayListOf<AutoCompleteSearchItem>()
                                (result.result as ArrayList<*>).forEach {
                                    list.add(
                                        gson.fromJson(
                                            gson.toJson(it),
                                            AutoCompleteSearchItem::class.java
                                        )
                                    )
                                }
                                list
                            }
                        } catch (e: Exception) {
                            KuwaitFinderApplication.instance.logError(e)
                            null // just in case error
                        }
                        data.value = resultList as ArrayList<AutoCompleteSearchItem>?

                        latestRequestTime = result.requestTime
                    }
                }
                else {
                    // Unsuccessful responses clear data without an age check, and a snackbar
                    // appears only when an error is attached.
                    data.value = null
                    if (!result.isSuccessful && result.error != null) {
                        MainActivity.showSnackbarMessage(result.error?.errorMessage ?: "Server Error")
                    }
                }
            }
        }
    }


    // Leaves latestRequestTime unchanged, so a later response not older than the last accepted one
    // can refill data.
    fun cleaAutoComplete(){
        data.value = null
    }
}
