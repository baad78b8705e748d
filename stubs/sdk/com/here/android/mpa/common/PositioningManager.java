// Stand-in for the HERE Android SDK's PositioningManager (not served by the registry), written from the app's callers:
// fed by Android's LocationManager; the stand-in's NavigationManager feeds it simulated positions.
package com.here.android.mpa.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class PositioningManager {
    private static PositioningManager instance;
    private LocationManager locationManager;
    private final List<WeakReference<OnPositionChangedListener>> listeners = new ArrayList<>();
    private GeoPosition position;
    private boolean simulated;
    private LocationMethod method = LocationMethod.GPS_NETWORK;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!simulated) update(new GeoPosition(location));
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) fixChanged(LocationStatus.AVAILABLE);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) fixChanged(LocationStatus.OUT_OF_SERVICE);
        }
    };

    private PositioningManager() {
    }

    public static synchronized PositioningManager getInstance() {
        if (instance == null) instance = new PositioningManager();
        return instance;
    }

    public void addListener(WeakReference<OnPositionChangedListener> listener) {
        listeners.add(listener);
    }

    public void removeListener(OnPositionChangedListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).get() == listener) listeners.remove(i);
        }
    }

    /** Starts the location updates; false when there is no location service or no permission. */
    public boolean start(LocationMethod method) {
        // the location service of the engine's current context (a new application context gets its own)
        Context context = MapEngine.context();
        if (context != null) {
            stop();
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager == null) return false;
        this.method = method;
        boolean started = false;
        GeoPosition known = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!locationManager.getAllProviders().contains(provider)) continue;
                locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && known == null) known = new GeoPosition(last);
                started = true;
            } catch (SecurityException | IllegalArgumentException e) {
                // this provider is not allowed; try the next one
            }
        }
        if (known != null && !simulated) position = known;
        return started;
    }

    public void stop() {
        if (locationManager != null) locationManager.removeUpdates(locationListener);
    }

    /** The latest fix; its coordinate is null while there is none. */
    public GeoPosition getPosition() {
        return position != null ? position : new GeoPosition(null, GeoPosition.UNKNOWN, GeoPosition.UNKNOWN);
    }

    /** The road under the position; null, as the stand-in has no road data. */
    public RoadElement getRoadElement() {
        return null;
    }

    /**
     * Used by the stand-in's NavigationManager while it simulates: a position replaces the device's fixes
     * until null ends the simulation.
     */
    public void feedPosition(GeoPosition simulatedPosition) {
        simulated = simulatedPosition != null;
        if (simulated) update(simulatedPosition);
    }

    private void update(GeoPosition newPosition) {
        position = newPosition;
        for (OnPositionChangedListener l : live()) l.onPositionUpdated(method, newPosition, false);
    }

    private void fixChanged(LocationStatus status) {
        for (OnPositionChangedListener l : live()) l.onPositionFixChanged(method, status);
    }

    private List<OnPositionChangedListener> live() {
        List<OnPositionChangedListener> result = new ArrayList<>();
        for (int i = listeners.size() - 1; i >= 0; i--) {
            OnPositionChangedListener l = listeners.get(i).get();
            if (l == null) listeners.remove(i);
            else result.add(0, l);
        }
        return result;
    }

    public interface OnPositionChangedListener {
        void onPositionUpdated(LocationMethod method, GeoPosition position, boolean isMapMatched);

        void onPositionFixChanged(LocationMethod method, LocationStatus status);
    }

    public enum LocationMethod {
        GPS_NETWORK
    }

    public enum LocationStatus {
        AVAILABLE, OUT_OF_SERVICE
    }
}
