// Stand-in for the HERE Android SDK's RoutingError (not served by the registry), written from the app's callers.
package com.here.android.mpa.routing;

public enum RoutingError {
    NONE, VIOLATES_OPTIONS, ROUTING_CANCELLED, INVALID_PARAMETERS, INVALID_OPTIONS, OUTSIDE_MAP_DATA
}
