/*
 * Calls "utilities/getcurrenttheme" and expects an OperationResult; no extra parameters are added
 * beyond BaseTask's defaults.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.utilities

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

class GetCurrentThemeTask : BaseTask<OperationResult>(OperationResult::class.java, true) {

    override fun getRestMethod(): String {
        return "utilities/getcurrenttheme"
    }
}
