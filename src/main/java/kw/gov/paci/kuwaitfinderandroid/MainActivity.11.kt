package kw.gov.paci.kuwaitfinderandroid

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import kw.gov.paci.kuwaitfinderandroid.behaviors.ThreeStagesBottomSheetBehavior
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment

class MainActivity : BaseActivity() {

    private val isStreetViewEnabled = false

    private lateinit var calloutSheetBehavior: ThreeStagesBottomSheetBehavior<View>
    private var hideStreetView = false
    private var activeFragmentTag: String? = null
    private val transaction: FragmentManager = supportFragmentManager
    private var isFirstOpenCallout = false

    private fun initSelectionCallout() {
        calloutSheetBehavior =
                ThreeStagesBottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.calloutBottomSheet))
        calloutSheetBehavior.setBottomSheetCallback(object :
            ThreeStagesBottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, @ThreeStagesBottomSheetBehavior.State newState: Int) {
                // The tag is the class simple name, the same key used to look up the MapFragment
                // below; other fragments ignore sheet changes.
                if (activeFragmentTag == MapFragment::class.java.simpleName) {
                    when (newState) {
                        // States 3 and 4 run the same hiding and recentering steps; state 5 undoes
                        // them.
                        3 -> {
                            // If the actions layout is gone, this state change does nothing: the
                            // buttons stay, the search bar stays and the map is not recentered.
                            if (findViewById<View>(R.id.layoutActions).visibility == View.GONE) return
                            if (isStreetViewEnabled) {
                                findViewById<View>(R.id.layoutStreetView).visibility = View.INVISIBLE
                            }
                            // Only the alpha is faded, so the button keeps its visibility; state 5
                            // fades it back to 1.
                            findViewById<ImageButton?>(R.id.btnLayersToggle)?.animate()?.alpha(
                                0f
                            )?.setDuration(100)?.start()
                            findViewById<ImageButton?>(R.id.btnCompass)?.animate()?.alpha(
                                0f
                            )?.setDuration(100)?.start()
                            // hide the floating buttons while the callout is open
                            findViewById<ImageButton?>(R.id.btnParking)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnHome)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnWork)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }

                            // hide the search bar while the callout is open
                            hideSearchBar(true)

                            val mapFragment =
                                transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment
                            // The fixed 500.0 offset here differs from the peek-height offset that
                            // state 5 computes.
                            mapFragment?.recenterToSelection(500.0)

                        }
                        4 -> {
                            if (isStreetViewEnabled) {
                                findViewById<View>(R.id.layoutStreetView).visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnLayersToggle)?.animate()?.alpha(
                                0f
                            )?.setDuration(100)?.start()
                            findViewById<ImageButton?>(R.id.btnCompass)?.animate()?.alpha(
                                0f
                            )?.setDuration(100)?.start()
                            // hide the floating buttons while the callout is open
                            findViewById<ImageButton?>(R.id.btnParking)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnHome)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnWork)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }

                            // hide the search bar while the callout is open
                            hideSearchBar(true)

                            (transaction.findFragmentByTag(
                                MapFragment::class.java.simpleName
                            ) as? MapFragment)?.recenterToSelection(500.0)
                        }
                        5 -> {
                            // restore hidden items on close callout
                            findViewById<ImageButton?>(R.id.btnLayersToggle)?.visibility = View.VISIBLE
                            findViewById<ImageButton?>(R.id.btnLayersToggle)?.animate()?.alpha(1f)?.setDuration(100)?.start()
                            findViewById<ImageButton?>(R.id.btnCompass)?.animate()?.alpha(1f)?.setDuration(100)?.start()
                            findViewById<ImageButton?>(R.id.btnParking)?.takeIf { it.visibility == View.INVISIBLE }?.apply {
                                visibility = View.VISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnHome)?.takeIf { it.visibility == View.INVISIBLE }?.apply {
                                visibility = View.VISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnWork)?.takeIf { it.visibility == View.INVISIBLE }?.apply {
                                visibility = View.VISIBLE
                            }
                            showSearchBar()
                            // Street view returns only when an image and a selection both exist.
                            if (isStreetViewEnabled && streetViewModel.hasStreetViewImage() && selectionViewModel.hasSelectedIndex()) {
                                findViewById<View>(R.id.layoutStreetView).visibility = View.VISIBLE
                            }
                            // Converts the peek height from pixels to dp, e.g. 300 px at density
                            // 2.0 gives 150.0.
                            val offset =
                                (calloutSheetBehavior.peekHeight / resources.displayMetrics.density).toDouble()
                            (transaction.findFragmentByTag(
                                MapFragment::class.java.simpleName
                            ) as? MapFragment)?.recenterToSelection(offset, isFirstOpenCallout)
                            // The flag affects only the first recenter after it is set, then it is
                            // cleared.
                            isFirstOpenCallout = false
                        }
                    }
                }
            }

            // Above half-open the street view is hidden; at or below half it fades with the drag,
            // e.g. offset 0.2 gives alpha 0.8.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                if (activeFragmentTag == MapFragment::class.java.simpleName) {
                    if (isStreetViewEnabled && !streetViewModel.hasStreetViewImage()) {
                        findViewById<View>(R.id.layoutStreetView).visibility = View.INVISIBLE
                    } else if (slideOffset.toDouble() > 0.5) {
                        findViewById<View>(R.id.layoutStreetView).visibility =
                                View.INVISIBLE
                    } else if (isStreetViewEnabled && slideOffset.toDouble() <= 0.5) {
                        if (findViewById<View>(R.id.layoutStreetView).visibility == View.INVISIBLE && !hideStreetView && selectionViewModel.hasSelectedIndex()) {
                            findViewById<View>(R.id.layoutStreetView).visibility =
                                    View.VISIBLE
                        }
                        // A zero duration and delay make the alpha follow the finger with no lag.
                        findViewById<View>(R.id.layoutStreetView).animate()
                            .alpha(1 - slideOffset)
                            .setDuration(0).setStartDelay(0).start()
                    }
                }
            }
        })

        findViewById<View>(R.id.containerCalloutMainDetails).setOnClickListener {
            toggleCalloutExpansion()
        }
        findViewById<TextView>(R.id.tvCalloutTitle).setOnClickListener {
            toggleCalloutExpansion()
        }
        findViewById<TextView>(R.id.tvCalloutDetails).setOnClickListener {
            toggleCalloutExpansion()
        }
        // A touch that gives focus is pressed and already toggles through the click listener, so
        // only focus gained without a press, e.g. from a keyboard, toggles here.
        findViewById<TextView>(R.id.tvCalloutDetails).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && !v.isPressed)
                toggleCalloutExpansion()
        }
        findViewById<TextView>(R.id.tvCalloutTitle).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && !v.isPressed)
                toggleCalloutExpansion()
        }
        findViewById<ConstraintLayout>(R.id.layoutCalloutCoordinates).setOnClickListener {
            // Copies the text currently shown, whatever it holds.
            findViewById<TextView>(R.id.tvCalloutCoordinatesText).also {
                copyToClipboard(
                    it.text,
                    getString(R.string.msg_clipboard)
                )
            }
        }
        findViewById<ConstraintLayout>(R.id.layoutCalloutPACINumber).setOnClickListener {
            findViewById<TextView>(R.id.tvCalloutPACINumber).also {
                copyToClipboard(
                    it.text,
                    getString(R.string.msg_clipboard)
                )
            }
        }

        initCalloutActions()

        // The callout starts hidden and is driven by selection changes from here on.
        hideCallout()
        // Observed with the activity lifecycle, so updates stop when the activity is destroyed.
        selectionViewModel.selectionObserver.observe(this) { selectionViewModel.handleSelection() }
    }

    companion object {
        lateinit var snackbar: Snackbar

        fun showSnackbarMessage(message: String) {
            // Calls made before the shared snackbar is assigned are silently dropped.
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                // A null action text hides any action button left from an earlier message on the
                // shared instance.
                snackbar.setAction(null) {
                    // no action
                }
                snackbar.show()
            }
        }
    }
}
