/*
 * Calls "user/clearhistory" and sends only the base parameters.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.user

class ClearHistoryTask : BaseUserTask() {

    override fun getRestMethod(): String {
        return super.getRestMethod() + "clearhistory"
    }
}
