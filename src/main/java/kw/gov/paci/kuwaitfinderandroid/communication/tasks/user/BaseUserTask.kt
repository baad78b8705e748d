/*
 * Shared parent for the user endpoints: it fixes the OperationResult type and returns the "user/"
 * prefix that subclasses extend.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.user

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

abstract class BaseUserTask : BaseTask<OperationResult>(OperationResult::class.java, true) {

    override fun getRestMethod(): String {
        return "user/"
    }
}
