/*
 * Settings screen for route preferences, with three switches for avoiding highways, dirt roads and
 * tunnels. Each switch starts from its value in Storage and writes straight back through the
 * matching Storage setter on every change, with no save step or batching.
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

class RoutePreferenceFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_route_preference_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each switch label is drawn in the bundled product_sans_regular font at normal style; the
        // font is loaded separately for each of the three switches.
        requireView().findViewById<Switch>(R.id.switchAvoidHighways).typeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular), Typeface.NORMAL)
        requireView().findViewById<Switch>(R.id.switchAvoidDirtRoads).typeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular), Typeface.NORMAL)
        requireView().findViewById<Switch>(R.id.switchAvoidTunnels).typeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular), Typeface.NORMAL)

        // Stored values are applied before the listeners below are attached, so filling in the
        // switches does not call the Storage setters; attaching the listeners first could write
        // loaded values straight back.
        requireView().findViewById<Switch>(R.id.switchAvoidHighways).isChecked = Storage.isAvoidHighways()
        requireView().findViewById<Switch>(R.id.switchAvoidDirtRoads).isChecked = Storage.isAvoidDirtRoads()
        requireView().findViewById<Switch>(R.id.switchAvoidTunnels).isChecked = Storage.isAvoidTunnels()

        // Each toggle is persisted at once, so the choice survives leaving the screen without any
        // further call.
        requireView().findViewById<Switch>(R.id.switchAvoidHighways).setOnCheckedChangeListener { buttonView, isChecked ->
            Storage.setAvoidHighways(isChecked)
        }
        requireView().findViewById<Switch>(R.id.switchAvoidDirtRoads).setOnCheckedChangeListener { buttonView, isChecked ->
            Storage.setAvoidDirtRoads(isChecked)
        }
        requireView().findViewById<Switch>(R.id.switchAvoidTunnels).setOnCheckedChangeListener { buttonView, isChecked ->
            Storage.setAvoidTunnels(isChecked)
        }
    }
}
