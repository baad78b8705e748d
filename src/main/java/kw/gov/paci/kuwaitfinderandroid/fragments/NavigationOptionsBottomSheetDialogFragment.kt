/*
 * Bottom sheet that lists external navigation choices. When its view is created, each of the three
 * option rows is shown or hidden according to the matching NavigationOptionsManager check. A tap
 * on a row asks the hosting MainActivity to start that navigation and then closes the sheet.
 * Opening goes through an overridden show that commits with state loss allowed, so the sheet can
 * still be added after the host has saved its state.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.NavigationOptionsManager

class NavigationOptionsBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_navigation_options_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Visibility is set only here, once per view creation, so a change in the manager's checks
        // while the sheet is open does not update the rows.
        requireView().findViewById<LinearLayout>(R.id.btnKuwaitFinder).visibility = if (NavigationOptionsManager.isHereNavigationEnabled())View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.btnGoogleMaps).visibility = if (NavigationOptionsManager.isGoogleNavigationEnabled())View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.btnEsriNavigator).visibility = if (NavigationOptionsManager.isEsriNavigatorEnabled())View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.btnKuwaitFinder).setOnClickListener {
            (activity as? MainActivity)?.openHereNavigation(false)
            dismiss()
        }
        requireView().findViewById<LinearLayout>(R.id.btnGoogleMaps).setOnClickListener {
            (activity as? MainActivity)?.openGoogleMapsNavigation()
            dismiss()
        }
        requireView().findViewById<LinearLayout>(R.id.btnEsriNavigator).setOnClickListener {
            (activity as? MainActivity)?.openEsriNavigator()
            dismiss()
        }
    }

    /**
     * Adds the sheet in its own transaction and skips the saved-state check, so a late call does
     * not throw for that reason; any IllegalStateException still raised, such as adding a fragment
     * that is already added, is logged and the sheet stays hidden.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (ex: IllegalStateException) {
            KuwaitFinderApplication.instance.logError(ex)
        }
    }
}
