/*
 * Shows a bottom sheet where the user picks the digital or satellite base map and switches the
 * traffic layer on or off. The layer choice is saved in Storage and applied through
 * MainActivity.toggleSelectedMapLayer. A traffic tap asks MainActivity to load or remove the
 * traffic layer, then waits for MapSettingsViewModel.trafficToggleObserver to report the outcome
 * before restyling the button. The current traffic state is read back from the label colour set by
 * turnTrafficButtonOn/Off. isTrafficProcessing ignores repeat taps until the observer answers.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.enums.LayerType
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.MapSettingsViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MapSettingsBottomSheetDialogFragment : BottomSheetDialogFragment() {
    /**
     * Set on a traffic tap and cleared only when the observer receives a non-null value while the
     * button is enabled; while true, further taps skip logging and the layer calls.
     */
    private var isTrafficProcessing = false
    /**
     * Scoped to the host activity, so results the activity posts to trafficToggleObserver reach
     * this sheet.
     */
    private val mapSettingsViewModel: MapSettingsViewModel by activityViewModels()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_map_settings_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // LiveData delivers only once the view lifecycle is started, after onViewCreated has set
        // the button's enabled state below; null values and a disabled button leave the styling
        // untouched.
        mapSettingsViewModel.trafficToggleObserver.observe(viewLifecycleOwner, { isTrafficShown ->
            if (isTrafficShown != null && requireView().findViewById<ImageButton>(R.id.ibtnTraffic).isEnabled) {
                isTrafficProcessing = false
                if (isTrafficShown) {
                    turnTrafficButtonOn()
                } else {
                    turnTrafficButtonOff()
                }
            }
        })
        initLayersToggle()
        // Traffic is usable only when a config exists and allows it; otherwise only the label is
        // greyed and no on/off styling is applied.
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).isEnabled = Storage.config != null && Storage.config!!.isTrafficEnabled
        if (!requireView().findViewById<ImageButton>(R.id.ibtnTraffic).isEnabled) {
            requireView().findViewById<android.widget.TextView>(R.id.tvTraffic).setTextColor(ResourcesCompat.getColor(resources, R.color.light_gray_disabled, null))
        } else {
            // Starting style comes from the stored preference, not from the map itself.
            if (Storage.isTrafficSelected) {
                turnTrafficButtonOn()
            } else if (!Storage.isTrafficSelected) {
                turnTrafficButtonOff()
            }
        }
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).setOnClickListener {
            if(!isTrafficProcessing) {
                isTrafficProcessing = true
                // The logged value is the requested state: "On" when the label shows traffic off.
                ActionLoggingTask(ActionType.Map.name, ActionName.ToggleTraffic.name, if (!isTrafficToggledOn) "On" else "Off").execute({ })
                if (!isTrafficToggledOn) {
                    (activity as? MainActivity)?.loadTrafficLayer()
                } else {
                    (activity as? MainActivity)?.removeTrafficLayer()
                }
            }
            // Runs on every tap, including taps ignored by the processing guard; with no
            // connection it shows a snackbar and closes the sheet after any layer request was
            // already sent.
            if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                val message = getString(R.string.txt_no_internet)
                MainActivity.showSnackbarMessage(message)
                dismiss()
            }
        }
    }

    private fun initLayersToggle() {
        // If the stored layer matches neither name, neither button starts selected.
        requireView().findViewById<Button>(R.id.btnDigital).isSelected = Storage.getSelectedLayer() == LayerType.Digital.name
        requireView().findViewById<Button>(R.id.btnSatellite).isSelected = Storage.getSelectedLayer() == LayerType.Satellite.name
        requireView().findViewById<Button>(R.id.btnDigital).setOnClickListener {
            // Tapping the already selected layer does nothing.
            if (!requireView().findViewById<Button>(R.id.btnDigital).isSelected) {

                requireView().findViewById<Button>(R.id.btnDigital).isSelected = true
                requireView().findViewById<Button>(R.id.btnSatellite).isSelected = false
                Storage.setSelectedLayer(LayerType.Digital.name)
                // The new layer is already stored before this check, and the activity is still
                // asked to apply it below even when the connection check fails.
                if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                    val message = getString(R.string.txt_no_internet)
                    MainActivity.showSnackbarMessage(message)
                    dismiss()
                }
                if (activity is MainActivity) {
                    (activity as MainActivity).toggleSelectedMapLayer()
                }
            }
        }
        requireView().findViewById<Button>(R.id.btnSatellite).setOnClickListener {
            if (!requireView().findViewById<Button>(R.id.btnSatellite).isSelected) {
                requireView().findViewById<Button>(R.id.btnDigital).isSelected = false
                requireView().findViewById<Button>(R.id.btnSatellite).isSelected = true
                Storage.setSelectedLayer(LayerType.Satellite.name)
                if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                    val message = getString(R.string.txt_no_internet)
                    MainActivity.showSnackbarMessage(message)
                    dismiss()
                }
                if (activity is MainActivity) {
                    (activity as MainActivity).toggleSelectedMapLayer()
                }
            }
        }
    }

    private val isTrafficToggledOn: Boolean
        /**
         * True only while the label has material_red, which turnTrafficButtonOn sets; after
         * turnTrafficButtonOff the label is darker_gray, so this is false and the next tap calls
         * loadTrafficLayer.
         */
        private get() = requireView().findViewById<android.widget.TextView>(R.id.tvTraffic).currentTextColor == ResourcesCompat.getColor(resources, R.color.material_red, null)

    private fun turnTrafficButtonOn() {
        // requestLayout and refreshDrawableState follow the tint change so the button redraws with
        // its new background.
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).backgroundTintList = ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.material_red, null))
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).requestLayout()
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).refreshDrawableState()
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).setColorFilter(ResourcesCompat.getColor(resources, android.R.color.white, null))
        requireView().findViewById<android.widget.TextView>(R.id.tvTraffic).setTextColor(ResourcesCompat.getColor(resources, R.color.material_red, null))
    }

    private fun turnTrafficButtonOff() {
        // Transparent background with grey icon and label marks the off state that
        // isTrafficToggledOn reads as false.
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).backgroundTintList = ColorStateList.valueOf(ResourcesCompat.getColor(resources, android.R.color.transparent, null))
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).requestLayout()
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).refreshDrawableState()
        requireView().findViewById<ImageButton>(R.id.ibtnTraffic).setColorFilter(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))
        requireView().findViewById<android.widget.TextView>(R.id.tvTraffic).setTextColor(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))
    }

    /**
     * Commits with state loss allowed so showing the sheet after the activity saved its state does
     * not throw; an IllegalStateException from the transaction is logged instead of crashing.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            KuwaitFinderApplication.getInstance().logError(e)
        }
    }
}
