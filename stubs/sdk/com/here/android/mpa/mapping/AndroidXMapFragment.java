// Stand-in for the HERE Android SDK's AndroidXMapFragment (not served by the registry), written from the app's callers:
// an androidx Fragment whose view is a plain View (no renderer); it holds the Map and reports size changes and taps.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.CopyrightLogoPosition;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one Map, made when the engine reports Error.NONE and attached to the current view, then
 * detached in onDestroyView. Size changes reach the render listeners, and confirmed single taps
 * hand the map's objects at that point to the MapGesture.
 */
public class AndroidXMapFragment extends Fragment {
    private final MapGesture mapGesture = new MapGesture();
    private final PositionIndicator positionIndicator = new PositionIndicator();
    private final List<OnMapRenderListener> renderListeners = new ArrayList<>();
    private CopyrightLogoPosition copyrightLogoPosition = CopyrightLogoPosition.BOTTOM_LEFT;
    private Map map;
    private View mapView;

    public AndroidXMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new View(inflater.getContext());
        mapView.setBackgroundColor(0xFFE8E4DA);
        mapView.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (r - l != oldR - oldL || b - t != oldB - oldT) {
                for (OnMapRenderListener listener : new ArrayList<>(renderListeners)) listener.onSizeChanged(r - l, b - t);
            }
        });
        GestureDetector detector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                PointF point = new PointF(e.getX(), e.getY());
                if (map != null) mapGesture.tap(point, map.objectsAt(point));
                return true;
            }
        });
        mapView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        if (map != null) map.attach(mapView);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
        if (map != null) map.attach(null);
    }

    /** Initialises the map engine; the map exists when the listener hears Error.NONE. */
    public void init(ApplicationContext context, OnEngineInitListener listener) {
        MapEngine.getInstance().init(context, error -> {
            if (error == OnEngineInitListener.Error.NONE && map == null) {
                map = new Map();
                map.attach(mapView);
            }
            listener.onEngineInitializationCompleted(error);
        });
    }

    public Map getMap() {
        return map;
    }

    public MapGesture getMapGesture() {
        return mapGesture;
    }

    public PositionIndicator getPositionIndicator() {
        return positionIndicator;
    }

    public void addOnMapRenderListener(OnMapRenderListener listener) {
        if (!renderListeners.contains(listener)) renderListeners.add(listener);
    }

    public void setCopyrightLogoPosition(CopyrightLogoPosition position) {
        copyrightLogoPosition = position;
    }
}
