package kw.gov.paci.kuwaitfinderandroid.fragments

import android.view.MotionEvent

/**
 * Keeps the original tap event so the saved places check uses the same screen position as the
 * results overlay check.
 */
internal class SingleTapConfirmedCallback(
    private val fragment: MapFragment,
    private val motionEvent: MotionEvent
) : (Boolean) -> Unit {
    override fun invoke(isResultOverlayClicked: Boolean) {
        // Click on saved places POI
        if (!isResultOverlayClicked) {
            fragment.handleClickOnSavedPlacesOverlay(motionEvent)
        }
    }
}
