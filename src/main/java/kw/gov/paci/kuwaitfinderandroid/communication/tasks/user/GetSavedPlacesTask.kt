/*
 * Fetches saved places from "user/getsavedplaces", optionally filtered by FeatureType.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.user

import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

class GetSavedPlacesTask : BaseUserTask() {
    /**
     * Holds the filter between execute and onPreExecute; null means no filter.
     */
    private var placeType: FeatureType? = null

    override fun getRestMethod(): String {
        return super.getRestMethod() + "getsavedplaces"
    }

    fun execute(placeType: FeatureType? = null, completionHandler: (OperationResult?) -> Unit) {
        // Set before super.execute because onPreExecute reads this field.
        this.placeType = placeType
        super.execute(completionHandler)
    }

    override fun onPreExecute() {
        // A null filter is sent as an empty "placetype", and the value is written before the base
        // step runs.
        parameters["placetype"] = placeType?.value ?: ""
        super.onPreExecute()
    }
}
