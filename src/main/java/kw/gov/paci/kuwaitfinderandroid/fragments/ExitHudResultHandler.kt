/*
 * A shared no-op callback; the result, null or not, is dropped without side effects.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

/**
 * Ignores the operation result
 **/

internal object ExitHudResultHandler : (OperationResult?) -> Unit {
    override fun invoke(it: OperationResult?) {}
}
