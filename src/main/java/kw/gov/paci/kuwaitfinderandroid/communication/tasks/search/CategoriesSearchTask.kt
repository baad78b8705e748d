package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

class CategoriesSearchTask : BaseSearchTask(true)
{
    override val restMethod:String get() = "${super.restMethod}searchcategories"

    override fun initializeParameters() {
        super.initializeParameters()
        // The searchtext key is always present and always empty.
        parameters["searchtext"] = ""
    }
}
