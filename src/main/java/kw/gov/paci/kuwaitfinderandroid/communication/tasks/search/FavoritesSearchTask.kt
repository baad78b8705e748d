package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

/**
 * Reuses SearchTask's execute and parameters under a different path. The super path is
 * "search/search", so this gives "search/searchfavorites".
 */
class FavoritesSearchTask : SearchTask()
{
    override fun getRestMethod(): String = "${super.getRestMethod()}favorites"
}
