/*
 * Runs a free-text search within a map extent, paged by start index, with an optional nearby flag.
 * execute captures all four inputs, onPreExecute sends them along with the extent coordinates, and
 * initializeParameters adds the configured page size. The class is open, and FavoritesSearchTask
 * reuses this parameter set under another path.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

open class SearchTask : BaseSearchTask(true)
{
    override fun getRestMethod(): String = "${super.getRestMethod()}search"
    private var mapExtent:MapExtent? = null
    private var searchText = ""
    private var startIndex: Int = 0
    private var isNearBy: Boolean = false

    /**
     * isNearBy defaults to false, so callers that omit it send nearby "false". A startIndex of 0
     * is sent as "0".
     */
    fun execute(mapExtent: MapExtent, searchText: String, startIndex: Int, isNearBy: Boolean = false, completionHandler:(OperationResult?)->Unit)
    {
        this.mapExtent = mapExtent
        this.searchText = searchText
        this.startIndex = startIndex
        this.isNearBy = isNearBy
        super.execute(completionHandler)
    }

    override fun onPreExecute() {
        super.onPreExecute(mapExtent)
        parameters["searchtext"] = searchText
        parameters["startindex"] = startIndex.toString()
        parameters["nearby"] = isNearBy.toString()
    }

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["pagesize"] = (Storage.config?.search?.pageSize).toString()
    }
}
