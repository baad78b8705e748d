/*
 * Asks what lies within a map extent for a given civil ID, paged by start index, at
 * "search/searchwhatishere". execute stores the extent, ID and index. onPreExecute writes the
 * extent coordinates first and then civilid and startindex, and initializeParameters adds the
 * configured page size.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class WhatIsHereSearchTask : BaseSearchTask(true)
{
    override fun getRestMethod(): String = "${super.getRestMethod()}searchwhatishere"
    private var civilID = ""
    private var mapExtent:MapExtent? = null
    private var startIndex:Int = 0

    /**
     * All three inputs are required. An empty civilID is still sent, as an empty civilid value.
     */
    fun execute(mapExtent: MapExtent, civilID: String, startIndex:Int, completionHandler:(OperationResult?)->Unit)
    {
        this.mapExtent = mapExtent
        this.civilID = civilID
        this.startIndex = startIndex
        super.execute(completionHandler)
    }

    override fun onPreExecute() {
        super.onPreExecute(mapExtent)
        parameters["civilid"] = civilID
        parameters["startindex"] = startIndex.toString()
    }

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["pagesize"] = (Storage.config?.search?.pageSize).toString()
    }
}
