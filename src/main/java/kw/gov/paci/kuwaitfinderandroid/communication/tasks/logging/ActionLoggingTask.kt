/*
 * Logs one user action by sending its type, name and text to "logging/logaction" on the server URL
 * that BaseLoggingTask reads from Storage.loggingURL.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging

class ActionLoggingTask(
    private val actionType: String,
    private val actionName: String,
    private val actionText: String
) : BaseLoggingTask() {

    override fun getRestMethod(): String {
        return super.getRestMethod() + "logaction"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        parameters["actionname"] = actionName
        parameters["actiontype"] = actionType
        parameters["actiontext"] = actionText
    }
}
