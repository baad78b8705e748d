/*
 * Does nothing with the operation result it receives, including null.
 */
package kw.gov.paci.kuwaitfinderandroid

import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

internal object RoutesViewCallback : (OperationResult?) -> Unit {

    override fun invoke(operationResult: OperationResult?) = Unit
}
