/*
 * Saves a place through "user/saveplace", keyed by search ID or by coordinates, with its
 * FeatureType value.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.user

import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType

class SavePlaceTask(private val searchID: String?, private val placeType: FeatureType, private val x: Double? = null, private val y: Double? = null) : BaseUserTask() {

    override fun getRestMethod(): String {
        return super.getRestMethod() + "saveplace"
    }

    override fun initializeParameters() {
        super.initializeParameters()
        // A null ID or coordinate is sent as an empty string, so the same four keys are always
        // present.
        parameters["id"] = searchID ?: ""
        parameters["placetype"] = placeType.value
        parameters["x"] = x?.toString() ?: ""
        parameters["y"] = y?.toString() ?: ""
    }
}
