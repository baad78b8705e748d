/*
 * Fetches the list of feedback types from "feedback/getfeedbacktypes", with the locationfeedback
 * flag sent alongside.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.feedback

class GetTypesFeedbackTask(private val isLocationFeedback: Boolean) : BaseFeedbackTask() {
    override fun getRestMethod(): String {
        return super.getRestMethod() + "getfeedbacktypes"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        // Boolean.toString sends the lowercase text "true" or "false".
        parameters["locationfeedback"] = isLocationFeedback.toString()
    }
}
