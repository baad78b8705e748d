// Stand-in for the HERE Android SDK's GeoPosition (not served by the registry), written from the app's callers:
// a position fix with speed (m/s) and heading (degrees).
package com.here.android.mpa.common;

import android.location.Location;

public final class GeoPosition {
    /** Value of an unknown speed or heading. */
    public static final double UNKNOWN = 1073741824.0;
    private final GeoCoordinate coordinate;
    private final double speed;
    private final double heading;

    public GeoPosition(GeoCoordinate coordinate, double speed, double heading) {
        this.coordinate = coordinate;
        this.speed = speed;
        this.heading = heading;
    }

    GeoPosition(Location location) {
        this(new GeoCoordinate(location.getLatitude(), location.getLongitude(), location.getAltitude()),
                location.hasSpeed() ? location.getSpeed() : UNKNOWN,
                location.hasBearing() ? location.getBearing() : UNKNOWN);
    }

    /** Null when there is no fix yet. */
    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public double getSpeed() {
        return speed;
    }

    public double getHeading() {
        return heading;
    }
}
