/*
 * Removes one saved place by calling "user/removesavedplace" with its "placeid".
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.user

class RemoveSavedPlaceTask(private val placeID: String) : BaseUserTask() {

    override fun getRestMethod(): String {
        return super.getRestMethod() + "removesavedplace"
    }

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["placeid"] = placeID
    }
}
