/*
 * Wraps a service response envelope: a success flag, optional error details, the request time as
 * text and an untyped Result. Result holds whatever generic form it was parsed into, such as maps
 * and lists. The getters turn it into model objects by writing it back to JSON with Gson and
 * reading it again as a concrete class. getResult binds it to one type the caller names, while
 * getResultOfDynamicTypes picks a subclass for each element from its FeatureType, and neither
 * changes the stored Result.
 */
package kw.gov.paci.kuwaitfinderandroid.data.taskResult

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

import java.util.Date

import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FuneralItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.NotificationItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SavedPlaceItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager

/**
 * RequestTime has no SerializedName, so Gson matches it by its own field name; it stays private
 * and is read only through requestTime.
 */
class OperationResult(
        @SerializedName("IsSuccessful") val isSuccessful: Boolean = false,
        @SerializedName("Error") val error: ErrorData?,
        private val RequestTime: String,
        @SerializedName("Result") val result: Any?
){
    /**
     * Selectors for getResult's resultType; only RESULT_OBJECT is compared, so any other string,
     * RESULT_ARRAY included, takes the list path.
     */
    companion object {
        const val RESULT_OBJECT = "Object"
        const val RESULT_ARRAY = "Array"
    }

    /**
     * Returns a T, an ArrayList<T> or null, typed as Any?, so the caller must cast. For example,
     * resultType "Array" with a Result of two JSON objects gives a list of two T. Any exception,
     * including a Result that is not an ArrayList on the list path, is logged and becomes null.
     */
    inline fun <reified T : Any> getResult(resultType: String): Any? {
        val gson = Gson()
        return try {
            if(resultType == RESULT_OBJECT){
                // A null Result serializes to the JSON literal null, which parses back to null
                // rather than throwing.
                val json = gson.toJson(this@OperationResult.result)
                 gson.fromJson(json,T::class.java)
            }else{
                val arrayResult = ArrayList<T>()
                for (raw in this@OperationResult.result as ArrayList<*>) {
                    val json = gson.toJson(raw)
                    val item = gson.fromJson(json, T::class.java)
                    arrayResult.add(item)
                }
                arrayResult
            }
        } catch (ex: Exception) {
            KuwaitFinderApplication.getInstance().logError(ex)
            null
        }
    }

    /**
     * Builds one BaseSearchItem subclass per element, chosen by the element's FeatureType. A null
     * Result gives an empty list. Unlike getResult there is no catch, so a non-list Result throws
     * to the caller.
     */
    fun getResultOfDynamicTypes(): ArrayList<BaseSearchItem> {
        val gson = Gson()
        val arrayResult = ArrayList<BaseSearchItem>()
        for (raw in (this@OperationResult.result as ArrayList<*>?).orEmpty()) {
            // An element that is not a map becomes an empty map, so it has no FeatureType and
            // falls through to the SearchItem branch.
            val localMap = raw as? LinkedTreeMap<String, Any?> ?: LinkedTreeMap()
            // Branches are tested in order and compared ignoring case; a missing FeatureType makes
            // every equals false and lands in else.
            when {
                (localMap["FeatureType"] as String?).equals(FeatureType.FUNERAL.value, true) -> {
                    val json = gson.toJson(raw)
                    arrayResult.add(gson.fromJson(json, FuneralItem.LocationData::class.java))
                }
                (localMap["FeatureType"] as String?).equals(FeatureType.FAVORITE.value, true) -> {
                    val json = gson.toJson(raw)
                    arrayResult.add(gson.fromJson(json, FavoritesSearchItem::class.java))
                }
                (localMap["FeatureType"] as String?).equals(FeatureType.HOME.value, true) -> {
                    val json = gson.toJson(raw)
                    arrayResult.add(gson.fromJson(json, SavedPlaceItem::class.java))
                }
                (localMap["FeatureType"] as String?).equals(FeatureType.WORK.value, true) -> {
                    val json = gson.toJson(raw)
                    arrayResult.add(gson.fromJson(json, SavedPlaceItem::class.java))
                }
                (localMap["FeatureType"] as String?).equals(FeatureType.SAVED_PARKING.value, true) -> {
                    val json = gson.toJson(raw)
                    arrayResult.add(gson.fromJson(json, SavedPlaceItem::class.java))
                }
                (localMap["FeatureType"] as String?).equals(FeatureType.GEO_EVENT.value, true) -> {
                    val json = gson.toJson(raw)
                    arrayResult.add(gson.fromJson(json, NotificationItem::class.java))
                }
                else -> {
                    val json = gson.toJson(raw)
                    arrayResult.add(gson.fromJson(json, SearchItem::class.java))
                }
            }
        }
        return arrayResult
    }

    /**
     * Computed by DateManager from the raw string on each read, so repeated reads parse it again.
     */
    val requestTime: Date get() = DateManager.getDateFromString(RequestTime)

    inner class ErrorData(
            @SerializedName("ErrorMessage") val errorMessage: String?,
            @SerializedName("ErrorStackTrace") val errorStackTrace: String?,
            @SerializedName("ErrorType") val errorType: String?
    )
}
