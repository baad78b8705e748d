package kw.gov.paci.kuwaitfinderandroid

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import kw.gov.paci.kuwaitfinderandroid.behaviors.ThreeStagesBottomSheetBehavior
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment

class MainActivity : BaseActivity() {
    companion object {
        lateinit var snackbar: Snackbar

        /**
         * Does nothing until snackbar has been assigned, so messages sent before then are dropped.
         */
        fun showSnackbarMessage(message: String) {
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                // Clears any action left on the shared snackbar by an earlier message.
                snackbar.setAction(null) { }
                snackbar.show()
            }
        }
    }

    private fun showCalloutCallback(@Suppress("UNUSED_PARAMETER") callout: Any?) {

    }

    private fun initSearchWidgetAction()
    {

    }

    private fun initSearchWidgetClick(@Suppress("UNUSED_PARAMETER") it: View) {

    }

    private fun initCalloutStreetViewTouch(@Suppress("UNUSED_PARAMETER") v: View): Boolean = true

    private fun initCalloutStreetViewCallback(@Suppress("UNUSED_PARAMETER") it: String?) {

    }

    private fun initCalloutStreetViewObserver(@Suppress("UNUSED_PARAMETER") it: Any?) {

    }

    private fun expandStreetViewCallback(@Suppress("UNUSED_PARAMETER") it: Boolean?) {

    }

    private fun collapseStreetViewCallback(@Suppress("UNUSED_PARAMETER") it: String?) {

    }

    private lateinit var calloutSheetBehavior: ThreeStagesBottomSheetBehavior<View>

    private var activeFragmentTag: String? = null

    private var hideStreetView: Boolean = false

    private fun showCalloutTask() {
        // The callout is shown only while the map fragment is active; otherwise the current
        // selection is cleared.
        if (activeFragmentTag == MapFragment::class.java.simpleName)
        {
            // While settling, the callout opens only if something is selected.
            if (calloutSheetBehavior.state == BottomSheetBehavior.STATE_HALF_EXPANDED
                || (calloutSheetBehavior.state == BottomSheetBehavior.STATE_SETTLING && selectionViewModel.hasSelectedIndex()))
            {
                @Suppress("UNUSED_EXPRESSION")
                // peek height: main details + directions buttons + actions container - 1dp
                calloutSheetBehavior.peekHeight =
                    findViewById<View>(R.id.containerCalloutMainDetails).height +
                            resources.getDimension(R.dimen.callout_directions_height).toInt() +
                            resources.getDimension(R.dimen.callout_actions_container_height).toInt() -
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()

                findViewById<ConstraintLayout>(R.id.calloutBottomSheet).visibility = View.VISIBLE
                // The sheet is hidden while it is still hideable; isHideable is cleared only after
                // that.
                calloutSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

                calloutSheetBehavior.isHideable = false
                hideStreetView = false

                findViewById<View>(R.id.layoutActions).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutDirectionsBtns).visibility = View.VISIBLE

                // INVISIBLE hides the results list but keeps its layout space.
                findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).visibility = View.INVISIBLE

                @Suppress("RedundantExplicitType")
                val runnableTask: Runnable = runnableCalloutTask()
                // Runs on the main thread after 300ms, once the visibility changes above have been
                // laid out.
                Handler(Looper.getMainLooper()).postDelayed(runnableTask, 300)
            }
        }
        else
        {
            @Suppress("UNUSED_EXPRESSION")
            selectionViewModel.updateSelectedItem(null)
        }
    }

    private fun runnableCalloutTask(): Runnable = Runnable {

        // Triggers a relayout of the callout bottom sheet.
        @Suppress("UNUSED_EXPRESSION")
        findViewById<ConstraintLayout>(R.id.calloutBottomSheet).invalidate()
        findViewById<ConstraintLayout>(R.id.calloutBottomSheet).requestLayout()

        // The 50ms delay lets this relayout finish before runnableMapTask reads the measured
        // height.
        Handler(Looper.getMainLooper()).postDelayed(runnableMapTask(), 50)
    }

    private fun runnableMapTask(): Runnable = Runnable {

        // Recomputes the peek height from the laid-out content.
        @Suppress("UNUSED_EXPRESSION")
        calloutSheetBehavior.peekHeight =
            findViewById<View>(R.id.containerCalloutMainDetails).height +
                    resources.getDimension(R.dimen.callout_directions_height).toInt() +
                    resources.getDimension(R.dimen.callout_actions_container_height).toInt() -
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()

        // Forces a redraw of the callout layout.
        findViewById<ConstraintLayout>(R.id.calloutBottomSheet).invalidate()
        findViewById<ConstraintLayout>(R.id.calloutBottomSheet).requestLayout()
    }

    private fun runnableResultsSheetTask(): Runnable = Runnable {

    }

    private fun showExitNavigationConfirmationDialogListener(
        @Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {

    }

    private fun showDeleteConfirmationDialogListener(
        @Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {

    }
}
