package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

/**
 * Requests the search categories at "search/searchcategories". initializeParameters always sets
 * searchtext to an empty value.
 */
class CategoriesSearchTask : BaseSearchTask(true)
{
    override fun getRestMethod(): String = "${super.getRestMethod()}searchcategories"

    override fun initializeParameters() {
        super.initializeParameters()
        parameters["searchtext"] = ""
    }
}
