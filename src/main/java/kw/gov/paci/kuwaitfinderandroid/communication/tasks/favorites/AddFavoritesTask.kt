/*
 * Adds a favorite by sending its search id, title and x, y coordinates to "favorites/addfavorite",
 * the path built on BaseFavoritesTask's prefix.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites

class AddFavoritesTask(
    private val searchID: String,
    private val title: String,
    private val x: Double,
    private val y: Double
) : BaseFavoritesTask() {
    override fun getRestMethod(): String {
        return super.getRestMethod() + "addfavorite"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        parameters["id"] = searchID
        parameters["title"] = title
        // Double.toString gives text such as "29.37", but very small values come out in exponent
        // form such as "1.0E-5".
        parameters["x"] = x.toString()
        parameters["y"] = y.toString()
    }
}
