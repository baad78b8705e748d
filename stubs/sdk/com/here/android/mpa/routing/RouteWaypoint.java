// Stand-in for the HERE Android SDK's RouteWaypoint (not served by the registry), written from the app's callers.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public final class RouteWaypoint {
    private final GeoCoordinate position;

    public RouteWaypoint(GeoCoordinate position) {
        this.position = position;
    }

    /** The point routing starts or ends at; without road data, the given point itself. */
    public GeoCoordinate getNavigablePosition() {
        return position;
    }
}
