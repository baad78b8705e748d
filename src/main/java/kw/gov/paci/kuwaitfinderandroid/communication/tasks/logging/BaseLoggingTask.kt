package kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

/**
 * Passes false where the other task bases pass true.
 */
abstract class BaseLoggingTask :
    BaseTask<OperationResult>(OperationResult::class.java, false) {

    /**
     * Logging requests go to the URL from Storage.loggingURL, not the default server.
     */
    override fun getServerURL(): String {
        return Storage.loggingURL
    }

    override fun getRestMethod(): String {
        return "logging/"
    }
}
