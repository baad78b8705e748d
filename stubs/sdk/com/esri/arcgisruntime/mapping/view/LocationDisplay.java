// Stand-in for the Esri ArcGIS Runtime SDK's LocationDisplay (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import android.os.Handler;
import android.os.Looper;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.location.LocationDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The device location on a map view, fed by Android's location service. With auto-pan on, each
 * fix recenters the view (COMPASS_NAVIGATION also turns the course up); a user pan turns it off.
 */
public class LocationDisplay {

    public enum AutoPanMode {
        /**
         * The SDK also has a NAVIGATION mode, which this stub lacks.
         */
        OFF, RECENTER, COMPASS_NAVIGATION
    }

    public interface DataSourceStatusChangedListener {
        void onStatusChanged(DataSourceStatusChangedEvent event);
    }

    public interface LocationChangedListener {
        void onLocationChanged(LocationChangedEvent event);
    }

    public interface AutoPanModeChangedListener {
        void onAutoPanModeChanged(AutoPanModeChangedEvent event);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final MapView mapView;
    private final LocationDataSource locationDataSource;
    private final List<DataSourceStatusChangedListener> statusListeners = new ArrayList<>();
    private final List<LocationChangedListener> locationListeners = new ArrayList<>();
    private final List<AutoPanModeChangedListener> autoPanModeListeners = new ArrayList<>();
    private AutoPanMode autoPanMode = AutoPanMode.OFF;
    private boolean started;
    private Point mapLocation;
    private LocationDataSource.Location location;

    LocationDisplay(MapView mapView) {
        this.mapView = mapView;
        locationDataSource = new LocationDataSource(mapView.getContext());
    }

    public LocationDataSource getLocationDataSource() {
        return locationDataSource;
    }

    public AutoPanMode getAutoPanMode() {
        return autoPanMode;
    }

    public void setAutoPanMode(AutoPanMode mode) {
        if (mode == autoPanMode) {
            return;
        }
        autoPanMode = mode;
        AutoPanModeChangedEvent event = new AutoPanModeChangedEvent(mode);
        for (AutoPanModeChangedListener listener : new ArrayList<>(autoPanModeListeners)) {
            listener.onAutoPanModeChanged(event);
        }
        autoPan();
    }

    public boolean isStarted() {
        return started;
    }

    /** The location symbol shows once the display has started and has a fix. */
    public boolean isShowLocation() {
        // In the SDK, showing the location is a property the app sets, true by default; here it is
        // only derived from the start state and the fix, with no setter.
        return started && mapLocation != null;
    }

    /** The last fix in the map's spatial reference (Web Mercator), or null. */
    public Point getMapLocation() {
        return mapLocation;
    }

    /** Starts the data source; the outcome reaches the data-source status listeners. */
    public ListenableFuture<Void> startAsync() {
        // The SDK starts the display asynchronously; this stub starts it at once and returns a
        // future that is already completed or failed.
        if (!started) {
            locationDataSource.start(this::locationChanged);
            started = locationDataSource.isStarted();
            fireStatus(new DataSourceStatusChangedEvent(this, started, locationDataSource.getError()));
        }
        Throwable error = locationDataSource.getError();
        return error == null ? ListenableFuture.<Void>completed(null) : ListenableFuture.<Void>failed(error);
    }

    public void stop() {
        if (started) {
            locationDataSource.stop();
            started = false;
            fireStatus(new DataSourceStatusChangedEvent(this, false, null));
        }
    }

    public void addDataSourceStatusChangedListener(DataSourceStatusChangedListener listener) {
        statusListeners.add(listener);
    }

    public void addLocationChangedListener(LocationChangedListener listener) {
        locationListeners.add(listener);
    }

    public void addAutoPanModeChangedListener(AutoPanModeChangedListener listener) {
        autoPanModeListeners.add(listener);
    }

    private void fireStatus(final DataSourceStatusChangedEvent event) {
        MAIN.post(() -> {
            for (DataSourceStatusChangedListener listener : new ArrayList<>(statusListeners)) {
                listener.onStatusChanged(event);
            }
        });
    }

    private void locationChanged(LocationDataSource.Location newLocation) {
        location = newLocation;
        // This stub always projects to Web Mercator, whatever the map's spatial reference is,
        // where the SDK uses the map's own.
        mapLocation = (Point) GeometryEngine.project(newLocation.getPosition(), SpatialReferences.getWebMercator());
        LocationChangedEvent event = new LocationChangedEvent(newLocation);
        for (LocationChangedListener listener : new ArrayList<>(locationListeners)) {
            listener.onLocationChanged(event);
        }
        autoPan();
    }

    private void autoPan() {
        if (autoPanMode == AutoPanMode.OFF || mapLocation == null) {
            return;
        }
        // This stub turns the map to the fix's course for COMPASS_NAVIGATION, where the SDK
        // follows the device's compass heading.
        double rotation = autoPanMode == AutoPanMode.COMPASS_NAVIGATION ? location.getCourse() : mapView.getMapRotation();
        mapView.moveTo(mapLocation.getX(), mapLocation.getY(), mapView.getMapScale(), rotation);
    }

    public static final class DataSourceStatusChangedEvent {

        private final LocationDisplay source;
        private final boolean started;
        private final Throwable error;

        DataSourceStatusChangedEvent(LocationDisplay source, boolean started, Throwable error) {
            this.source = source;
            this.started = started;
            this.error = error;
        }

        public LocationDisplay getSource() {
            return source;
        }

        public boolean isStarted() {
            return started;
        }

        public Throwable getError() {
            return error;
        }
    }

    public static final class LocationChangedEvent {

        private final LocationDataSource.Location location;

        LocationChangedEvent(LocationDataSource.Location location) {
            this.location = location;
        }

        public LocationDataSource.Location getLocation() {
            return location;
        }
    }

    public static final class AutoPanModeChangedEvent {

        private final AutoPanMode autoPanMode;

        AutoPanModeChangedEvent(AutoPanMode autoPanMode) {
            this.autoPanMode = autoPanMode;
        }

        public AutoPanMode getAutoPanMode() {
            return autoPanMode;
        }
    }
}
