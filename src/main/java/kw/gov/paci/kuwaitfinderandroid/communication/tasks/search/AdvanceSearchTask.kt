/*
 * Sends an advanced search that filters by governorate, neighborhood, block, street and feature
 * type, and can be limited to a map extent. execute stores the filters in fields and then passes
 * the completion handler to the base execute. onPreExecute copies the fields into the request
 * parameters.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

class AdvanceSearchTask : BaseSearchTask(true)
{
    /**
     * Appends to the base prefix, giving the path "search/searchadvance".
     */
    override fun getRestMethod(): String = "${super.getRestMethod()}searchadvance"
    private var mapExtent:MapExtent? = null
    private var gov = ""
    private var nhood = ""
    private var block = ""
    private var street = ""
    /**
     * This is only an initial value. execute always overwrites it, because its featureType
     * argument has no default.
     */
    private var featureType = FeatureType.GOVERNORATE

    fun execute(gov:String = "",
                nhood:String = "",
                block:String = "",
                street:String = "",
                featureType: FeatureType,
                mapExtent: MapExtent,
                completionHandler:(OperationResult?)->Unit)
    {
        this.mapExtent = mapExtent
        this.gov = gov
        this.nhood = nhood
        this.block = block
        this.street = street
        this.featureType = featureType
        super.execute(completionHandler)
    }

    override fun onPreExecute() {
        parameters["governorate"] = gov
        parameters["neighborhood"] = nhood
        parameters["block"] = block
        parameters["street"] = street
        parameters["featuretype"] = featureType.value
        super.onPreExecute(mapExtent)
    }
}
