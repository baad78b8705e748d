/*
 * Sends the device type and the notification token passed at construction to
 * "device/updatedeviceinfo", reading the reply as an OperationResult.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.device

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

class UpdateDeviceInfoTask(private val notificationToken: String) :
    BaseTask<OperationResult>(OperationResult::class.java, true) {
    override fun getRestMethod(): String {
        return "device/updatedeviceinfo"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        parameters["devicetype"] = "Android"
        // The token is sent exactly as given, so an empty token goes out as an empty value.
        parameters["notificationtoken"] = notificationToken
    }
}
