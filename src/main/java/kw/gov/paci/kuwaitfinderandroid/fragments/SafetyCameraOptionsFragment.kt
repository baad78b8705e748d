/*
 * Settings screen for safety cameras, with one switch for showing cameras and one for warnings.
 * Each switch is loaded from Storage and saved back to it on every change, in the order font,
 * stored state, then listeners.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class SafetyCameraOptionsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_safety_camera_preferences_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Switch>(R.id.switchDisplaySafetyCamera).typeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular), Typeface.NORMAL)
        requireView().findViewById<Switch>(R.id.switchSafetyCameraWarning).typeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular), Typeface.NORMAL)

        // Checked state is restored before any listener exists, so loading it triggers no Storage
        // write.
        requireView().findViewById<Switch>(R.id.switchDisplaySafetyCamera).isChecked = Storage.isSafetyCameraViewVisible()
        requireView().findViewById<Switch>(R.id.switchSafetyCameraWarning).isChecked = Storage.isSafetyCameraWarningEnabled()

        // The two settings are stored independently; turning off the display switch does not
        // change or disable the warning switch here.
        requireView().findViewById<Switch>(R.id.switchDisplaySafetyCamera).setOnCheckedChangeListener { buttonView, isChecked ->
            Storage.setSafetyCameraViewVisible(isChecked)
        }
        requireView().findViewById<Switch>(R.id.switchSafetyCameraWarning).setOnCheckedChangeListener { buttonView, isChecked ->
            Storage.setSafetyCameraWarningEnabled(isChecked)
        }

    }
}
