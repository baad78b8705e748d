/*
 * Sends a favorite's id and new title to "favorites/updatefavorite", passing no coordinates,
 * unlike AddFavoritesTask, so only the title changes hands.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites

class UpdateFavoritesTask(
    private val favoriteID: String,
    private val title: String
) : BaseFavoritesTask() {
    override fun getRestMethod(): String {
        return super.getRestMethod() + "updatefavorite"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        parameters["favoriteid"] = favoriteID
        parameters["title"] = title
    }
}
