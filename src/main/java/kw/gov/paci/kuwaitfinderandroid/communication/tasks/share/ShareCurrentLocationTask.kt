/*
 * Calls "share/sharecurrentlocation" and expects an OperationResult; it adds no parameters of its
 * own and relies only on BaseTask's defaults.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.share

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

class ShareCurrentLocationTask : BaseTask<OperationResult>(OperationResult::class.java, true) {

    override fun getRestMethod(): String {
        return "share/sharecurrentlocation"
    }
}
