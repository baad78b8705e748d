/*
 * Sends one feedback entry to "feedback/sendfeedback" with the sender's name and contact, the
 * feedback type and description, and an optional result id with its coordinates.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.feedback

class SendFeedbackTask(
    private val senderName: String,
    private val senderContact: String,
    private val feedbackType: String,
    private val feedbackDescription: String,
    private val resultID: String = "",
    private val x: Double = 0.0,
    private val y: Double = 0.0
) : BaseFeedbackTask() {

    override fun getRestMethod(): String {
        return super.getRestMethod() + "sendfeedback"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        // Coordinates go out only with a non-empty resultID. With resultID empty, id, x and y are
        // each sent as empty text, so x = 29.3 given on its own is dropped.
        if (resultID.isNotEmpty()) {
            parameters["id"] = resultID
            parameters["x"] = x.toString()
            parameters["y"] = y.toString()
        } else {
            parameters["id"] = ""
            parameters["x"] = ""
            parameters["y"] = ""
        }

        parameters["sendername"] = senderName
        parameters["sendercontact"] = senderContact
        parameters["feedbacktype"] = feedbackType
        parameters["feedbackdescription"] = feedbackDescription
    }
}
