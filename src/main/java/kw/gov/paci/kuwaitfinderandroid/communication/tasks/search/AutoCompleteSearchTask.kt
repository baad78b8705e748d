/*
 * Requests autocomplete suggestions for typed text within a map extent. It is the only task here
 * that passes false as the isHighPriority flag.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

class AutoCompleteSearchTask : BaseSearchTask(false)
{
    override fun getRestMethod(): String = "${super.getRestMethod()}searchautocomplete"
    private var mapExtent:MapExtent? = null
    private var searchText = ""

    fun execute(mapExtent:MapExtent,searchText:String,completionHandler:(OperationResult?)->Unit)
    {
        this.searchText = searchText
        this.mapExtent = mapExtent
        super.execute(completionHandler)
    }

    override fun onPreExecute() {
        super.onPreExecute(mapExtent)
        // searchtext is added after the base onPreExecute has written the extent coordinates. The
        // request goes to "search/searchautocomplete".
        parameters["searchtext"] = searchText ?: ""
    }
}
