// Stand-in for the HERE Android SDK's MapGesture (not served by the registry), written from the app's callers:
// holds the gesture listeners; the map view reports taps and the map objects under them.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches only taps from the map view. The double-tap, pinch, rotate, tilt, pan and long-press
 * callbacks that the SDK sends are never called.
 */
public final class MapGesture {
    private final List<OnGestureListener> listeners = new ArrayList<>();

    MapGesture() {
    }

    /**
     * Priority and receiveAllEvents are ignored, so listeners are called in the order they were
     * added, whereas the SDK orders them by priority.
     */
    public void addOnGestureListener(OnGestureListener listener, int priority, boolean receiveAllEvents) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void tap(PointF point, List<ViewObject> objects) {
        for (OnGestureListener l : new ArrayList<>(listeners)) {
            if (!objects.isEmpty() && l.onMapObjectsSelected(objects)) return;
            if (l.onTapEvent(point)) return;
        }
    }

    public interface OnGestureListener {
        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onDoubleTapEvent(PointF point);

        void onPinchLocked();

        boolean onPinchZoomEvent(float scaleFactor, PointF point);

        void onRotateLocked();

        boolean onRotateEvent(float rotateAngle);

        boolean onTiltEvent(float angle);

        void onPanStart();

        void onPanEnd();

        void onMultiFingerManipulationStart();

        void onMultiFingerManipulationEnd();

        boolean onLongPressEvent(PointF point);

        void onLongPressRelease();

        boolean onTwoFingerTapEvent(PointF point);

        class OnGestureListenerAdapter implements OnGestureListener {
            @Override
            public boolean onMapObjectsSelected(List<ViewObject> objects) {
                return false;
            }

            @Override
            public boolean onTapEvent(PointF point) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(PointF point) {
                return false;
            }

            @Override
            public void onPinchLocked() {
            }

            @Override
            public boolean onPinchZoomEvent(float scaleFactor, PointF point) {
                return false;
            }

            @Override
            public void onRotateLocked() {
            }

            @Override
            public boolean onRotateEvent(float rotateAngle) {
                return false;
            }

            @Override
            public boolean onTiltEvent(float angle) {
                return false;
            }

            @Override
            public void onPanStart() {
            }

            @Override
            public void onPanEnd() {
            }

            @Override
            public void onMultiFingerManipulationStart() {
            }

            @Override
            public void onMultiFingerManipulationEnd() {
            }

            @Override
            public boolean onLongPressEvent(PointF point) {
                return false;
            }

            @Override
            public void onLongPressRelease() {
            }

            @Override
            public boolean onTwoFingerTapEvent(PointF point) {
                return false;
            }
        }
    }
}
