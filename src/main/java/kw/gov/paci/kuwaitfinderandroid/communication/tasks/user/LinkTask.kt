/*
 * Calls "user/link" and sends the anonymous ID on top of the base parameters.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.user

class LinkTask(private val anonymousID: String) : BaseUserTask() {

    override fun getRestMethod(): String {
        return super.getRestMethod() + "link"
    }

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["anonymousid"] = anonymousID
    }
}
