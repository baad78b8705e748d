/*
 * Offers four actions in a bottom sheet: share the current location, identify the address at the
 * GPS position, add a parking location, or cancel. The three location actions run the same checks
 * in order. Without internet a snackbar is shown, and without location permission a permission
 * request starts. If GPS is off, the user is asked to enable it, and the action runs only when
 * every check passes. The sheet is dismissed after each tap, whichever branch ran, and show is
 * overridden to add it with a commit that tolerates state loss.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager

class CurrentLocationBottomSheetDialogFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_current_location_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the host activity, so the identify request goes to the SearchViewModel
        // instance the activity shares.
        val vm: SearchViewModel by activityViewModels()

        requireView().findViewById<ConstraintLayout>(R.id.btnShareCurrentLocation).setOnClickListener {
            // The != true test treats a missing or non-MainActivity host as having no internet.
            if ((activity as? MainActivity)?.isInternetAvailable() != true)
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            else if ((activity as? MainActivity)?.checkLocationPermissions(false) != true)
                (activity as MainActivity).requestAllLocationPermissions()
            else if (!GPSLocationManager.isGPSEnabled())
                GPSLocationManager.requestGPSLocation(activity)
            else
                (activity as? MainActivity)?.shareCurrentLocation()

            // Dismissal also happens when only a permission or GPS request was started, so the
            // user must reopen the sheet afterwards.
            dismiss()
        }

        // Identifies the point at GPSLocationManager's esriX and esriY, using 0.0 for a missing
        // coordinate and MapFragment.defaultExtent when the host has no map extent.
        requireView().findViewById<ConstraintLayout>(R.id.btnLocateAddress).setOnClickListener {
            if ((activity as? MainActivity)?.isInternetAvailable() != true)
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            else if ((activity as? MainActivity)?.checkLocationPermissions(false) != true)
                (activity as MainActivity).requestAllLocationPermissions()
            else if (!GPSLocationManager.isGPSEnabled())
                GPSLocationManager.requestGPSLocation(activity)
            else
                vm.identifyPoint(GPSLocationManager.esriX ?: 0.0, GPSLocationManager.esriY
                        ?: 0.0, null, null, (this.activity as? MainActivity)?.mapExtent
                        ?: MapFragment.defaultExtent)

            dismiss()
        }

        requireView().findViewById<ConstraintLayout>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }

        // Applies the same checks as the share button before calling handleAddParkingLocation.
        requireView().findViewById<ConstraintLayout>(R.id.btnAddParking).setOnClickListener {
            if ((activity as? MainActivity)?.isInternetAvailable() != true)
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            else if ((activity as? MainActivity)?.checkLocationPermissions(false) != true)
                (activity as MainActivity).requestAllLocationPermissions()
            else if (!GPSLocationManager.isGPSEnabled())
                GPSLocationManager.requestGPSLocation(activity)
            else
                (activity as MainActivity).handleAddParkingLocation()

            dismiss()
        }
    }

    /**
     * Adds the fragment in its own transaction with commitAllowingStateLoss, so calling this after
     * the activity has saved its state does not throw, though the sheet may be missing after a
     * restore.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (ex: IllegalStateException) {
            // An IllegalStateException from the transaction is logged, and the sheet is then not
            // shown.
            KuwaitFinderApplication.instance.logError(ex)
        }
    }
}
