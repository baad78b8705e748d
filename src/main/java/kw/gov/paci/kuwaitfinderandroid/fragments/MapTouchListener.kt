/*
 * Extends the ArcGIS default map touch listener so that scrolls, flings, pinch-zoom ends, double
 * taps, double-touch drags and rotations set the owning MapFragment's isPanSearch flag before the
 * default map navigation runs. A confirmed single tap is hit-tested against the fragment's results
 * overlay first, and SingleTapConfirmedCallback falls back to the saved places overlay when
 * nothing there was hit. A long press turns the touched pixel into a WGS84 point and asks the
 * fragment's search view model to identify it, or shows a no-internet snackbar when MainActivity
 * reports no connection.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.MapView

import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R

/**
 * The constructor casts mapView to MapView, so passing any other View throws ClassCastException
 * when the listener is created.
 */
class MapTouchListener(
    private val fragment: MapFragment,
    context: FragmentActivity,
    mapView: View
) :
    DefaultMapViewOnTouchListener(context, mapView as MapView) {

    override fun onFling(
        startEvent: MotionEvent,
        motionEvent: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // The flag is set whenever the fling moves the map in either direction.
        if (velocityX != 0f || velocityY != 0f) {
            fragment.isPanSearch = true
        }
        // The flag is set before the default handler runs, so it is already raised when the map
        // starts moving.
        return super.onFling(startEvent, motionEvent, velocityX, velocityY)
    }

    override fun onScroll(
        startEvent: MotionEvent,
        motionEvent: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        fragment.isPanSearch = true
        return super.onScroll(startEvent, motionEvent, distanceX, distanceY)
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        fragment.isPanSearch = true
        super.onScaleEnd(detector)
    }

    override fun onDoubleTap(motionEvent: MotionEvent): Boolean {
        fragment.isPanSearch = true
        return super.onDoubleTap(motionEvent)
    }

    override fun onDoubleTouchDrag(motionEvent: MotionEvent?): Boolean {
        fragment.isPanSearch = true
        return super.onDoubleTouchDrag(motionEvent)
    }

    override fun onRotate(motionEvent: MotionEvent?, rotationAngle: Double): Boolean {
        fragment.isPanSearch = true
        return super.onRotate(motionEvent, rotationAngle)
    }

    override fun onSingleTapConfirmed(singleTapEvent: MotionEvent): Boolean {

        // A null context means the fragment is not attached, so the tap is consumed without any
        // overlay hit test.
        if (fragment.context == null) {
            return true
        }

        // Check the results overlay first, fall back to saved places if nothing was hit
        fragment.handleClickOnResultsOverlay(
            singleTapEvent,
            SingleTapConfirmedCallback(
                fragment,
                singleTapEvent
            )
        )

        // The tap is reported as consumed whether or not either overlay is hit.
        return true
    }

    override fun onLongPress(motionEvent: MotionEvent) {
        super.onLongPress(motionEvent)

        // The !! throws if the fragment has no view; the inline let lets the bare return below
        // exit onLongPress entirely.
        fragment.view!!.findViewById<MapView>(R.id.esriMapView)?.let { mapView ->

            mapView.visibleArea ?: return

            // Haptic feedback fires only when the map has a visible area, since a null area
            // returns before this point.
            mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

            // Touch coordinates are rounded to whole pixels, for example 120.6 becomes 121, before
            // being projected to WGS84.
            val screenPoint = android.graphics.Point(
                Math.round(
                    motionEvent.x
                ), Math.round(
                    motionEvent.y
                )
            )

            // create a WGS84 map point from the screen point
            val longPressLocation =
                GeometryEngine.project(
                    mapView.screenToLocation(
                        screenPoint
                    ), SpatialReferences.getWgs84()
                ) as com.esri.arcgisruntime.geometry.Point

            val mapScale = mapView.mapScale

            val mainActivity = fragment.activity as? MainActivity
            // The == true check sends a null activity, or one that is not MainActivity, to the
            // snackbar branch.
            if (mainActivity?.isInternetAvailable() == true) {
                // After the WGS84 projection, x holds longitude and y holds latitude in degrees.
                fragment.searchViewModel.identifyPoint(
                    x = longPressLocation.x,
                    y = longPressLocation.y,
                    mapLevel = null,
                    mapScale = mapScale,
                    mapExtent = fragment.mapExtent
                )
            } else {

                MainActivity.showSnackbarMessage(
                    message = fragment.getString(R.string.txt_no_internet)
                )
            }
        }
    }
}
