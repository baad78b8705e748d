/*
 * Singleton callback that takes an optional OperationResult; its invoke ignores the result.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

internal object ChangeBaseMapResultCallback : (OperationResult?) -> Unit {
    override fun invoke(result: OperationResult?) {

    }
}
