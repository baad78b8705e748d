/*
 * Finishes an operation started from a view: it re-enables the view, then shows a share dialog
 * with the String result on success, or a snackbar for an error or for a null result with no
 * internet. A null result while the internet is available shows nothing.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.view.View
import com.google.gson.Gson
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult

internal class CalloutResultHandler(private val view: View, private val mainActivity: MainActivity) : (OperationResult?) -> Unit {
    override fun invoke(operationResult: OperationResult?) {
        // Runs before any branch, so the view is usable again whatever the outcome.
        view.isEnabled = true
        if (operationResult == null && !mainActivity.isInternetAvailable()) {
            MainActivity.showSnackbarMessage(mainActivity.getString(R.string.txt_no_internet))
        }
        if (operationResult != null && operationResult.isSuccessful) {
            val gson = Gson()
            try {
                // Round-trips the result through JSON to read it as a String. A result that gives
                // no String shows no dialog.
                gson.fromJson(gson.toJson(operationResult.result), String::class.java)
            } catch (e: Exception) {
                KuwaitFinderApplication.getInstance().logError(e)
                null
            }?.let { mainActivity.showShareDialog(it) }
        } else if (operationResult?.error != null) {
            // Falls back to a fixed text when the error has no message.
            MainActivity.showSnackbarMessage(operationResult.error.errorMessage ?: "Server Error")
        }
    }
}
