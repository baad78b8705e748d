/*
 * Presents two switches that control whether speed is displayed and whether speed warnings are on,
 * backed by Storage. When the view is created it restyles both switches, loads their states from
 * Storage, and then attaches listeners that write every later toggle straight back.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class SpeedOptionsFragment: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_speed_options_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both switches get the same bundled regular font at normal weight, created from the font
        // resource.
        requireView().findViewById<android.widget.Switch>(R.id.switchDisplaySpeed)
            .typeface = Typeface.create(
                ResourcesCompat.getFont(requireContext(),  R.font.product_sans_regular),
                Typeface.NORMAL
            )

        requireView().findViewById<android.widget.Switch>(R.id.switchSpeedWarning)
            .typeface = Typeface.create(
                ResourcesCompat.getFont(requireContext(),  R.font.product_sans_regular),
                Typeface.NORMAL
            )


        // Checked states are restored before any listener exists, so loading saved values does not
        // trigger a write back to Storage.
        requireView().findViewById<android.widget.Switch>(R.id.switchDisplaySpeed)
                .isChecked = Storage.isSpeedDisplayVisible()
        requireView().findViewById<android.widget.Switch>(R.id.switchSpeedWarning)
                .isChecked = Storage.isSpeedWarningEnabled

        requireView().findViewById<android.widget.Switch>(R.id.switchDisplaySpeed)
                .setOnCheckedChangeListener { _, isChecked ->
                    Storage.setSpeedDisplayVisible(isChecked)
                }

        // Each listener only persists the new state; no other view is updated here.
        requireView().findViewById<android.widget.Switch>(R.id.switchSpeedWarning)
                .setOnCheckedChangeListener { _, isChecked ->
                    Storage.isSpeedWarningEnabled = isChecked
                }
    }
}
