/*
 * Deletes one favorite by sending its favoriteid to "favorites/deletefavorite" and reading the
 * reply as an OperationResult.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites

class DeleteFavoritesTask(private val favoriteID: String) :
    BaseFavoritesTask() {
    override fun getRestMethod(): String {
        return super.getRestMethod() + "deletefavorite"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        parameters["favoriteid"] = favoriteID
    }
}
