// Stand-in for the HERE Android SDK's RoutePlan (not served by the registry), written from the app's callers.
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

public final class RoutePlan {
    private final List<RouteWaypoint> waypoints = new ArrayList<>();
    private RouteOptions routeOptions = new RouteOptions();

    public RoutePlan() {
    }

    public RouteOptions getRouteOptions() {
        return routeOptions;
    }

    public void setRouteOptions(RouteOptions routeOptions) {
        this.routeOptions = routeOptions;
    }

    public void addWaypoint(RouteWaypoint waypoint) {
        waypoints.add(waypoint);
    }

    List<RouteWaypoint> waypoints() {
        return waypoints;
    }
}
