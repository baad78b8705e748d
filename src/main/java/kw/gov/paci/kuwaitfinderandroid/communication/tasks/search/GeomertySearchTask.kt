package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

/**
 * Fetches geometry for one id from "search/searchgeometry". The constructor id goes into the
 * parameters in initializeParameters, so each id needs its own task instance.
 */
class GeomertySearchTask (private val id:String) : BaseSearchTask(true)
{
    override fun getRestMethod(): String = "${super.getRestMethod()}searchgeometry"

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["id"] = id
    }
}
