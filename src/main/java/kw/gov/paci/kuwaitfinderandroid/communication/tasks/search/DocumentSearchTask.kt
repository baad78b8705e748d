package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

/**
 * Fetches one document by id from "search/searchdocument". The id is fixed at construction and
 * written into the parameters in initializeParameters.
 */
class DocumentSearchTask (private val id:String) : BaseSearchTask(true)
{
    override fun getRestMethod(): String = "${super.getRestMethod()}searchdocument"

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["id"] = id
    }
}
