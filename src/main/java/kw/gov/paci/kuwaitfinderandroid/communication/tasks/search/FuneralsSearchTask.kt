/*
 * Lists funerals within a map extent. execute stores the extent for onPreExecute.
 * initializeParameters fixes the paging and filter values: the first page from index 0, active
 * entries only, and empty search text.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class FuneralsSearchTask : BaseSearchTask(true)
{
    override fun getRestMethod(): String = "${super.getRestMethod()}searchfunerals"
    private var mapExtent: MapExtent? = null

    fun execute(mapExtent: MapExtent, completionHandler: (OperationResult?) -> Unit) {
        this.mapExtent = mapExtent
        super.execute(completionHandler)
    }

    override fun onPreExecute() {
        super.onPreExecute(mapExtent)
    }

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["searchtext"] = ""
        parameters["startindex"] = "0"
        // Uses the configured search page size, or 50 when any link in that chain is null. For
        // example, a pageSize of 20 sends "20".
        parameters["pagesize"] = (Storage.config?.search?.pageSize ?: 50).toString()
        parameters["activeonly"] = "true"
    }
}
