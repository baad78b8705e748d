// Stand-in for the Esri ArcGIS Runtime SDK's DefaultMapViewOnTouchListener (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Turns touches on a map view into gestures through Android's GestureDetector and
 * ScaleGestureDetector: a drag pans, a pinch zooms about its focus, a two-finger twist rotates, a
 * double tap zooms in, a double-tap drag zooms with the finger. Subclasses override the gesture
 * methods and call super to keep the default navigation.
 */
public class DefaultMapViewOnTouchListener implements View.OnTouchListener {

    private final MapView mapView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private double lastAngle = Double.NaN;
    private float lastDragY;

    public DefaultMapViewOnTouchListener(Context context, MapView mapView) {
        this.mapView = mapView;
        Context detectorContext = context != null ? context : mapView.getContext();
        Gestures gestures = new Gestures();
        gestureDetector = new GestureDetector(detectorContext, gestures);
        gestureDetector.setOnDoubleTapListener(gestures);
        scaleGestureDetector = new ScaleGestureDetector(detectorContext, gestures);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (event.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE) {
            double angle = Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            if (!Double.isNaN(lastAngle)) {
                // Screen angles grow clockwise, map rotation counter-clockwise.
                double change = ((lastAngle - angle) % 360 + 540) % 360 - 180;
                onRotate(event, change);
            }
            lastAngle = angle;
        } else if (event.getPointerCount() != 2 || action == MotionEvent.ACTION_POINTER_UP) {
            lastAngle = Double.NaN;
        }
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent event) {
        mapView.zoomAt(event.getX(), event.getY(), 2);
        return true;
    }

    /** Moving down zooms in, up zooms out: a factor of 2 per 100 dp. */
    public boolean onDoubleTouchDrag(MotionEvent event) {
        if (event == null) {
            return false;
        }
        float density = mapView.getResources().getDisplayMetrics().density;
        mapView.zoomAt(mapView.getWidth() / 2f, mapView.getHeight() / 2f,
                Math.pow(2, (event.getY() - lastDragY) / (100 * density)));
        lastDragY = event.getY();
        return true;
    }

    public void onLongPress(MotionEvent event) {
    }

    /** Pans by the finger's movement since the last call (px). */
    public boolean onScroll(MotionEvent startEvent, MotionEvent event, float distanceX, float distanceY) {
        mapView.panBy(distanceX, distanceY);
        return true;
    }

    /** The map stops with the finger: no glide. */
    public boolean onFling(MotionEvent startEvent, MotionEvent event, float velocityX, float velocityY) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /** Rotates the map by the angle (degrees counter-clockwise). */
    public boolean onRotate(MotionEvent event, double rotationAngle) {
        mapView.rotateBy(rotationAngle);
        return true;
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return DefaultMapViewOnTouchListener.this.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return DefaultMapViewOnTouchListener.this.onDoubleTap(event);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastDragY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                return onDoubleTouchDrag(event);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            DefaultMapViewOnTouchListener.this.onLongPress(event);
        }

        @Override
        public boolean onScroll(MotionEvent startEvent, MotionEvent event, float distanceX, float distanceY) {
            return startEvent != null && DefaultMapViewOnTouchListener.this.onScroll(startEvent, event, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent startEvent, MotionEvent event, float velocityX, float velocityY) {
            return startEvent != null && DefaultMapViewOnTouchListener.this.onFling(startEvent, event, velocityX, velocityY);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mapView.zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            DefaultMapViewOnTouchListener.this.onScaleEnd(detector);
        }
    }
}
