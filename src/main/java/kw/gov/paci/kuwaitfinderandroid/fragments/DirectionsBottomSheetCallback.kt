/*
 * An empty BottomSheetBehavior callback: state changes and drags reach it, and nothing happens in
 * response.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Bottom sheet callback that ignores all events
 * */

class DirectionsBottomSheetCallback : BottomSheetBehavior.BottomSheetCallback() {
    /**
     * Both abstract methods must be overridden, so each is given an empty body.
     */
    override fun onStateChanged(bottomSheet: View, newState: Int) {}
    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}
