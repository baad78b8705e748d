// Stand-in for the Esri ArcGIS Runtime SDK's LocationDataSource (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;

import java.util.ArrayList;
import java.util.List;

/** Positions from Android's LocationManager, through every enabled provider, on the main thread. */
public class LocationDataSource {

    /** Receives each new position. */
    public interface Listener {
        void locationChanged(Location location);
    }

    private final Context context;
    private final LocationListener androidListener = this::deliver;
    private Listener listener;
    private boolean started;
    private Throwable error;

    /**
     * The SDK's LocationDataSource is abstract, and its AndroidLocationDataSource subclass does
     * the Android work; this stub reads Android's location providers directly in the base class.
     */
    public LocationDataSource(Context context) {
        this.context = context;
    }

    public boolean isStarted() {
        return started;
    }

    /** Why the last start failed, or null. */
    public Throwable getError() {
        return error;
    }

    /** Starts synchronously: afterwards isStarted() or getError() tells the outcome. */
    public void start(Listener listener) {
        if (started) {
            return;
        }
        this.listener = listener;
        error = null;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            error = new SecurityException("Location permission is not granted");
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager == null ? new ArrayList<String>() : new ArrayList<>(manager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.isEmpty()) {
            error = new IllegalStateException("No location provider is enabled");
            return;
        }
        android.location.Location newest = null;
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, 1000L, 0f, androidListener, Looper.getMainLooper());
            android.location.Location known = manager.getLastKnownLocation(provider);
            if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                newest = known;
            }
        }
        started = true;
        if (newest != null) {
            final android.location.Location lastKnown = newest;
            new Handler(Looper.getMainLooper()).post(() -> deliver(lastKnown));
        }
    }

    public void stop() {
        if (started) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(androidListener);
            started = false;
        }
    }

    private void deliver(android.location.Location location) {
        if (started && listener != null) {
            listener.locationChanged(new Location(location));
        }
    }

    /** A fix: position in WGS84, course in degrees clockwise from north, accuracy in metres (NaN if unknown). */
    public static class Location {

        private final Point position;
        private final double course;
        private final double horizontalAccuracy;

        Location(android.location.Location location) {
            position = new Point(location.getLongitude(), location.getLatitude(), SpatialReferences.getWgs84());
            course = location.getBearing();
            horizontalAccuracy = location.hasAccuracy() ? location.getAccuracy() : Double.NaN;
        }

        public Point getPosition() {
            return position;
        }

        public double getCourse() {
            return course;
        }

        public double getHorizontalAccuracy() {
            return horizontalAccuracy;
        }
    }
}
