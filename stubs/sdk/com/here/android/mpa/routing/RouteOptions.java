// Stand-in for the HERE Android SDK's RouteOptions (not served by the registry), written from the app's callers.
package com.here.android.mpa.routing;

import java.util.Locale;

public final class RouteOptions {
    private TransportMode transportMode = TransportMode.CAR;
    private Type routeType = Type.FASTEST;
    private int routeCount = 1;
    private Locale locale = Locale.getDefault();
    private boolean highwaysAllowed = true;
    private boolean dirtRoadsAllowed = true;
    private boolean tunnelsAllowed = true;

    public RouteOptions() {
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    public void setTransportMode(TransportMode transportMode) {
        this.transportMode = transportMode;
    }

    public Type getRouteType() {
        return routeType;
    }

    public void setRouteType(Type routeType) {
        this.routeType = routeType;
    }

    public int getRouteCount() {
        return routeCount;
    }

    public void setRouteCount(int routeCount) {
        this.routeCount = routeCount;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    boolean highwaysAllowed() {
        return highwaysAllowed;
    }

    public void setHighwaysAllowed(boolean allowed) {
        highwaysAllowed = allowed;
    }

    /**
     * This flag and the tunnel flag below are stored but never read here, unlike the HERE SDK,
     * where they shape the route.
     */
    public void setDirtRoadsAllowed(boolean allowed) {
        dirtRoadsAllowed = allowed;
    }

    public void setTunnelsAllowed(boolean allowed) {
        tunnelsAllowed = allowed;
    }

    public enum TransportMode {
        CAR
    }

    public enum Type {
        FASTEST
    }
}
