/*
 * Hides the activity's spinner with GONE, so it also takes no layout space, whenever it is
 * invoked.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.view.View
import android.widget.ProgressBar

internal class SpinnerHider(private val mainActivity: MainActivity) : () -> Unit {

    override fun invoke() {
        mainActivity.findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
    }
}
