package kw.gov.paci.kuwaitfinderandroid.communication.tasks.search

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.BaseTask
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

/**
 * Shared base for the search tasks. It fixes the result type to OperationResult, passes the
 * priority flag on to BaseTask, and supplies the "search/" path prefix that each subclass extends.
 */
abstract class BaseSearchTask(isHighPriority:Boolean) : BaseTask<OperationResult>(OperationResult::class.java,isHighPriority)
{
    /**
     * Subclasses call this overload from their own onPreExecute. When the extent is null, only the
     * base setup runs and no xmin, ymin, xmax or ymax parameters are sent.
     */
    protected fun onPreExecute(mapExtent: MapExtent?) {
        super.onPreExecute()

        if (mapExtent != null)
        {
            parameters["xmin"] = "${mapExtent.xMin}"
            parameters["ymin"] = "${mapExtent.yMin}"
            parameters["xmax"] = "${mapExtent.xMax}"
            parameters["ymax"] = "${mapExtent.yMax}"
        }
    }

    override fun getRestMethod(): String = "search/"
}
