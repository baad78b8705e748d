/*
 * Fetches one geometry by ID and publishes it through a single LiveData obtained from
 * initGetShape. Each getShape call stamps latestRequestTime before starting its own
 * GeomertySearchTask. The callback then drops successful responses stamped earlier than that. An
 * accepted result is converted element by element into ShapeItem objects, and only the first one
 * is published. A null, failed or empty result publishes null instead.
 */
package kw.gov.paci.kuwaitfinderandroid.data.repositories

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.GeomertySearchTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.ShapeItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager

object ShapeRepo {

    private val data: MutableLiveData<ShapeItem> = MutableLiveData()
    /**
     * Set by initGetShape and again by every getShape call.
     */
    private lateinit var latestRequestTime: Date

    fun initGetShape(): MutableLiveData<ShapeItem> {
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        return data
    }

    fun getShape(id: String) {
        // A new task is created per call and bound to the requested ID.
        val searchTask = GeomertySearchTask(id)
        // Stamping each request makes any response to an earlier call fail the check below.
        latestRequestTime = DateManager.getDateFromString(DateManager.getCurrentDateAsString())
        searchTask.execute { result ->
            when{
                result == null -> data.value = null
                result.isSuccessful -> {
                    // only the response to the latest request is used
                    if (!result.requestTime.before(latestRequestTime)) {
                        val gson = Gson()
                        // each raw result element is converted to a ShapeItem through its JSON form
                        val shapes: Any? = try {
                            val converted = ArrayList<ShapeItem>()
                            for (item in result.result as ArrayList<*>) {
                                converted.add(gson.fromJson(gson.toJson(item), ShapeItem::class.java))
                            }
                            converted
                        } catch (e: Exception) {
                            KuwaitFinderApplication.instance.logError(e)
                            null
                        }
                        @Suppress("UNCHECKED_CAST")
                        val list = shapes as ArrayList<ShapeItem>? ?: ArrayList()
                        when{
                            // Only the first shape is published, and any further elements are
                            // ignored.
                            list.isNotEmpty() -> data.postValue(list[0])
                            else -> data.value = null
                        }
                    }
                }
                else -> {
                    // A failed response clears the shape and shows the server's message, or a
                    // default text when it has none.
                    data.value = null
                    val serverError = result.error
                    if (!(result.isSuccessful) && serverError != null) {
                        MainActivity.showSnackbarMessage(serverError.errorMessage ?: "Server Error")
                    }
                }
            }
        }
    }

}
