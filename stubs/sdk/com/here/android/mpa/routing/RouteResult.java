// Stand-in for the HERE Android SDK's RouteResult (not served by the registry), written from the app's callers.
package com.here.android.mpa.routing;

public final class RouteResult {
    private final Route route;

    RouteResult(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }
}
