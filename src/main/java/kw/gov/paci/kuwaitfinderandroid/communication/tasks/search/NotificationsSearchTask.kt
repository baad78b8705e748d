/*
 * Pages through notifications at "search/searchnotifications" without a map extent. onPreExecute
 * sends the start index passed to execute, and initializeParameters sends the configured page
 * size.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NotificationsSearchTask : BaseSearchTask(true)
{
    override fun getRestMethod(): String = "${super.getRestMethod()}searchnotifications"
    private var startIndex:Int = 0

    fun execute(startIndex: Int, completionHandler:(OperationResult?)->Unit)
    {
        this.startIndex = startIndex
        super.execute(completionHandler)
    }

    /**
     * Uses the base onPreExecute without an extent, so only startindex is added on top of the base
     * parameters.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        parameters["startindex"] = startIndex.toString()
    }

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["pagesize"] = (Storage.config?.search?.pageSize).toString()
    }
}
