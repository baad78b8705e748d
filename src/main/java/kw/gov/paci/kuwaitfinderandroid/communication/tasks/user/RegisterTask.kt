/*
 * Registers a user through "user/register", sending the registration type and ID as strings after
 * the base parameters are set.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.user

class RegisterTask(private val registrationType: String, private val registrationID: String) : BaseUserTask() {

    override fun getRestMethod(): String {
        return super.getRestMethod() + "register"
    }

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["registrationtype"] = registrationType
        parameters["registrationid"] = registrationID
    }
}
