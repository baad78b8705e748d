/*
 * Parent for the favorites calls, supplying the "favorites/" prefix that each subclass extends, as
 * in "favorites/" + "deletefavorite".
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

abstract class BaseFavoritesTask :
    BaseTask<OperationResult>(OperationResult::class.java, true) {
    override fun getRestMethod(): String {
        return "favorites/"
    }
}
