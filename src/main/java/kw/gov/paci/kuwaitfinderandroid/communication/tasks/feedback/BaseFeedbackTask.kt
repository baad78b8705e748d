/*
 * Parent for the feedback calls, supplying the "feedback/" prefix that subclasses extend, as in
 * "feedback/sendfeedback".
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.feedback

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

abstract class BaseFeedbackTask :
    BaseTask<OperationResult>(OperationResult::class.java, true) {
    override fun getRestMethod(): String {
        return "feedback/"
    }
}
