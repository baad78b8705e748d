package kw.gov.paci.kuwaitfinderandroid

import android.os.Handler
import android.view.View
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_main.*
import kw.gov.paci.kuwaitfinderandroid.behaviors.ThreeStagesBottomSheetBehavior
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.fragments.AutoCompleteFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MainActivity : BaseActivity() {

    companion object {
        lateinit var snackbar: Snackbar

        fun showSnackbarMessage(message: String) {
            // Messages are dropped without error until the snackbar has been assigned.
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                // Clears any action left over from an earlier message so only the text shows.
                snackbar.setAction(null) { }
                snackbar.show()
            }
        }
    }

    private lateinit var calloutSheetBehavior: ThreeStagesBottomSheetBehavior<View>
    private lateinit var resultsListSheetBehavior: BottomSheetBehavior<View>
    private val isStreetViewEnabled = false
    private var hideStreetView = false
    private var activeFragmentTag: String? = null
    private var runnableCallout: Runnable? = null

    val handler = Handler()

    /**
     * Checks run in order: internet, location permission, then GPS. Each failure prompts the user
     * and returns, so the tap must be repeated. The view's tag must hold a BaseSearchItem or the
     * cast throws.
     */
    fun onCalloutActionClick(view: View) {
        if (!isInternetAvailable()) {
            showSnackbarMessage(getString(R.string.txt_no_internet))
            return
        }
        if (!checkLocationPermissions(false)) {
            requestAllLocationPermissions()
            return
        }
        if (!GPSLocationManager.isGPSEnabled()) {
            GPSLocationManager.requestGPSLocation(this)
            return
        }

        val config = Storage.config
        // A null config or any null link in the chain counts as disabled, and then the tap does
        // nothing.
        if (config?.navigation?.navigationBy?.hereMaps == true) {
            if (Storage.isHereInit()) {
                hideCallout()
                hideSearchBar()
                openRoutesView(view.tag as BaseSearchItem)
            } else {
                Toast.makeText(this, R.string.error_failed_here_init, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Every callout button carries the same item so click handlers can read it from view.tag.
     */
    private fun updateCalloutActionsTags(selectedItem: BaseSearchItem) {
        btnSave.tag = selectedItem
        btnRemove.tag = selectedItem
        btnShare.tag = selectedItem
        btnFeedback.tag = selectedItem
        btnInfo.tag = selectedItem
        btnCall.tag = selectedItem
        btnNavigate.tag = selectedItem
        btnDirections.tag = selectedItem
    }

    /**
     * Half-expanded, dragging and settling states are left unchanged.
     */
    private fun toggleCalloutExpansion() {
        when (calloutSheetBehavior.state) {
            BottomSheetBehavior.STATE_EXPANDED -> calloutSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            BottomSheetBehavior.STATE_HIDDEN,
            BottomSheetBehavior.STATE_COLLAPSED -> calloutSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            else -> {
            }
        }
    }

    private fun hideCallout() {
        calloutBottomSheet.clearAnimation()
        calloutBottomSheet.animate().cancel()
        // Drops a pending callout runnable so it cannot run after the callout is hidden.
        handler.removeCallbacks(runnableCallout)
        // Half-expanded with the directions row gone is the hidden state set below, so a repeated
        // call does nothing.
        if (calloutSheetBehavior.state != BottomSheetBehavior.STATE_HALF_EXPANDED || layoutDirectionsBtns.visibility != View.GONE) {
            if (btnLayersToggle != null && btnLayersToggle.visibility == View.GONE) {
                btnLayersToggle.visibility = View.VISIBLE
                btnLayersToggle.animate().alpha(1f).setDuration(100).start()
            }
            btnCompass?.animate()?.alpha(1f)?.setDuration(100)?.start()
            if (btnParking?.visibility == View.INVISIBLE) {
                btnParking?.visibility = View.VISIBLE
            }
            if (btnHome?.visibility == View.INVISIBLE) {
                btnHome?.visibility = View.VISIBLE
            }
            if (btnWork?.visibility == View.INVISIBLE) {
                btnWork?.visibility = View.VISIBLE
            }
            if (activeFragmentTag == AutoCompleteFragment::class.java.simpleName || activeFragmentTag == MapFragment::class.java.simpleName) {
                showSearchBar()
            }
            if (resultsListSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) resultsListSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            hideStreetView = true

            layoutActions.visibility = View.GONE
            layoutDirectionsBtns.visibility = View.GONE
            if (isStreetViewEnabled) {
                layoutStreetView.visibility = View.INVISIBLE
            }
            // The sheet is parked half-expanded but invisible, and the guard above relies on this
            // pair of states.
            calloutBottomSheet.visibility = View.INVISIBLE
            calloutSheetBehavior.isHideable = true
            calloutSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
    }
}
