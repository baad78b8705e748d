/*
 * Identifies features at a map point via "search/identify". execute records the point, the
 * optional map level and scale, and the extent. onPreExecute turns them into x, y, maplevel,
 * mapscale and the extent coordinates.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

class IdentifySearchTask : BaseSearchTask(true)
{
    override fun getRestMethod(): String = "${super.getRestMethod()}identify"
    private var x:Double? = null
    private var y:Double? = null
    private var mapLevel:Int? = null
    private var mapScale:Double? = null
    private var mapExtent:MapExtent? = null

    fun execute(x:Double,y:Double,mapLevel:Int?,mapScale:Double?,mapExtent:MapExtent,completionHandler:(OperationResult?)->Unit)
    {
        this.x = x
        this.y = y
        this.mapLevel = mapLevel
        this.mapScale = mapScale
        this.mapExtent = mapExtent
        super.execute(completionHandler)
    }

    override fun onPreExecute() {
        parameters["x"] = "$x"
        parameters["y"] = "$y"
        // A null level or scale is still sent, as an empty string, so both keys are always
        // present. For example, mapLevel 12 gives "12" and null gives "".
        parameters["maplevel"] = "${mapLevel ?: ""}"
        parameters["mapscale"] = "${mapScale ?: ""}"
        super.onPreExecute(mapExtent)
    }
}
