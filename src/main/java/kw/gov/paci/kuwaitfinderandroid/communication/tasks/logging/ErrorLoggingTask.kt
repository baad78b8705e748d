/*
 * Reports an error's type, message and stack trace to "logging/logerror" on the logging server
 * chosen by BaseLoggingTask.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging

class ErrorLoggingTask(
    private val errorType: String?,
    private val errorMessage: String?,
    private val errorStackTrace: String?
) : BaseLoggingTask() {

    override fun getRestMethod(): String {
        return super.getRestMethod() + "logerror"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        // Each null argument is replaced with "", so all three keys are present in every request.
        parameters["errortype"] = errorType ?: ""
        parameters["errormessage"] = errorMessage ?: ""
        parameters["errorstacktrace"] = errorStackTrace ?: ""
    }
}
