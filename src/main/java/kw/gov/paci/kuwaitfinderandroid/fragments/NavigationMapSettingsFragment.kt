/*
 * A settings screen that ties four map-layer switches and three theme buttons to values kept in
 * Storage. onCreateView inflates the layout. onViewCreated sets the switch fonts, attaches
 * listeners that write each change straight to Storage, marks the stored theme button, and shows
 * the safety-camera switch only when the loaded config enables safety spots. onResume then copies
 * the stored flags back into the switches, so they show Storage each time the screen returns. The
 * theme buttons act as a single choice through isSelected, and every click clears the other two.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.enums.AppTheme
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavigationMapSettingsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_navigation_map_settings_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These helpers call requireView, so they must run here, after onCreateView has returned
        // the view.
        initMapToggles()
        initColorSchemeToggle()

        // Visibility needs a non-null config and safetySpotsEnabled equal to true; a null
        // navigation section or null flag hides the switch. Hiding changes only visibility, and
        // onResume still sets its checked state from Storage.
        val cfg = Storage.config
        requireView().findViewById<Switch>(R.id.switchSafetyCameras)
            .apply { visibility = if (cfg != null && cfg.navigation?.safetySpotsEnabled == true) View.VISIBLE else View.GONE }
    }

    private fun initMapToggles() {
        // Each switch gets the same regular font in normal style, and the font is loaded again for
        // each one; if getFont returns null, Typeface.create falls back to the default family.
        requireView().findViewById<Switch>(R.id.switchExtrudedBuildings).setTypeface(
            Typeface.create
                (ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular),
                Typeface.NORMAL))
        requireView().findViewById<Switch>(R.id.switch3DLandmarks).setTypeface(
            Typeface.create
                (ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular),
                Typeface.NORMAL))
        requireView().findViewById<Switch>(R.id.switchTrafficLayer).setTypeface(
            Typeface.create
                (ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular),
                Typeface.NORMAL))
        requireView().findViewById<Switch>(R.id.switchSafetyCameras).setTypeface(
            Typeface.create
                (ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular),
                Typeface.NORMAL))

        // These listeners exist before onResume sets isChecked, so that programmatic change also
        // fires them and writes the same value back to Storage.
        requireView().findViewById<Switch>(R.id.switchExtrudedBuildings)
            .setOnCheckedChangeListener { _, isChecked -> Storage.isExtrudedBuildingsEnabled = isChecked }
        requireView().findViewById<Switch>(R.id.switch3DLandmarks)
            .setOnCheckedChangeListener { _, isChecked -> Storage.is3DLandmarksEnabled = isChecked }
        requireView().findViewById<Switch>(R.id.switchTrafficLayer)
            .setOnCheckedChangeListener { _, isChecked -> Storage.isHereTrafficLayerVisible = isChecked }
        requireView().findViewById<Switch>(R.id.switchSafetyCameras)
            .setOnCheckedChangeListener { _, isChecked -> Storage.isSafetyCamerasVisible = isChecked }
    }

    private fun initColorSchemeToggle() {
        // The theme is stored as a string and compared with the enum names; a stored value that
        // matches none leaves all three buttons unselected.
        val currentTheme = Storage.appTheme
        requireView().findViewById<Button>(R.id.btnAuto).apply { isSelected = currentTheme == AppTheme.AUTO.name }
        requireView().findViewById<Button>(R.id.btnDay).apply { isSelected = currentTheme == AppTheme.DAY.name }
        requireView().findViewById<Button>(R.id.btnNight).apply { isSelected = currentTheme == AppTheme.NIGHT.name }

        // Each click saves the enum name, then selects only the clicked button, so exactly one
        // stays selected.
        requireView().findViewById<Button>(R.id.btnAuto).setOnClickListener {
            Storage.appTheme = AppTheme.AUTO.name
            requireView().findViewById<Button>(R.id.btnAuto).isSelected = true
            requireView().findViewById<Button>(R.id.btnDay).isSelected =  false
            requireView().findViewById<Button>(R.id.btnNight).isSelected =  false
        }

        requireView().findViewById<Button>(R.id.btnDay).setOnClickListener {
            Storage.appTheme = AppTheme.DAY.name
            requireView().findViewById<Button>(R.id.btnAuto).isSelected =  false
            requireView().findViewById<Button>(R.id.btnDay).isSelected =  true
            requireView().findViewById<Button>(R.id.btnNight).isSelected =  false
        }

        requireView().findViewById<Button>(R.id.btnNight).setOnClickListener {
            Storage.appTheme = AppTheme.NIGHT.name
            requireView().findViewById<Button>(R.id.btnAuto).isSelected =  false
            requireView().findViewById<Button>(R.id.btnDay).isSelected =  false
            requireView().findViewById<Button>(R.id.btnNight).isSelected =  true
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs after onViewCreated and on every return to the foreground, re-reading Storage so
        // the switches show the current stored values.
        requireView().findViewById<Switch>(R.id.switchExtrudedBuildings).isChecked = Storage.isExtrudedBuildingsEnabled
        requireView().findViewById<Switch>(R.id.switch3DLandmarks).isChecked = Storage.is3DLandmarksEnabled
        requireView().findViewById<Switch>(R.id.switchTrafficLayer).isChecked = Storage.isHereTrafficLayerVisible
        requireView().findViewById<Switch>(R.id.switchSafetyCameras).isChecked = Storage.isSafetyCamerasVisible
    }
}
