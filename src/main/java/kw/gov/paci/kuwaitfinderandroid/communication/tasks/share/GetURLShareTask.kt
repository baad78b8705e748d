/*
 * Requests a share URL from "share/getshareurl", sending the search ID and both coordinates as
 * string parameters, added after the base parameters; each Double is sent in its toString form, so
 * 47.5 becomes "47.5".
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.share

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

class GetURLShareTask(private val searchID: String, private val x: Double, private val y: Double) : BaseTask<OperationResult>(OperationResult::class.java, true) {

    override fun getRestMethod(): String {
        return "share/getshareurl"
    }

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["id"] = searchID
        parameters["x"] = x.toString()
        parameters["y"] = y.toString()
    }
}
