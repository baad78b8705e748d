/*
 * Activates a registration by calling "user/activate", the base "user/" prefix plus "activate",
 * sending the registration ID and activation code.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.user

class ActivateTask(private val registrationID: String, private val activationCode: String) : BaseUserTask() {

    override fun getRestMethod(): String {
        return super.getRestMethod() + "activate"
    }

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["registrationid"] = registrationID
        parameters["activationcode"] = activationCode
    }
}
