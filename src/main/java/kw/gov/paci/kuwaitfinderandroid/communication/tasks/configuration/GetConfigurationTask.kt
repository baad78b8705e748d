/*
 * Requests the app configuration from "configuration/getconfiguration", reading the reply as an
 * OperationResult and naming the platform through the target parameter.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.configuration

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

class GetConfigurationTask :
    BaseTask<OperationResult>(OperationResult::class.java, true) {
    override fun getRestMethod(): String {
        return "configuration/getconfiguration"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        // Added after the base parameters, so this value replaces any same-named base entry.
        parameters["target"] = "Android"
    }
}
