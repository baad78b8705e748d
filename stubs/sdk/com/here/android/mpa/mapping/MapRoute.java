// Stand-in for the HERE Android SDK's MapRoute (not served by the registry), written from the app's callers:
// a route put on the map with its colours.
package com.here.android.mpa.mapping;

import com.here.android.mpa.routing.Route;

/**
 * Colours, render type, traffic flag and maneuver-number visibility are only stored and nothing is
 * drawn, whereas the SDK renders the route with them.
 */
public final class MapRoute extends MapObject {
    private Route route;
    private boolean trafficEnabled;
    private RenderType renderType;
    private int traveledColor;
    private int color;
    private int outlineColor;
    private boolean maneuverNumberVisible = true;

    public MapRoute(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean trafficEnabled) {
        this.trafficEnabled = trafficEnabled;
    }

    public RenderType getRenderType() {
        return renderType;
    }

    public void setRenderType(RenderType renderType) {
        this.renderType = renderType;
    }

    public void setTraveledColor(int traveledColor) {
        this.traveledColor = traveledColor;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public boolean isManeuverNumberVisible() {
        return maneuverNumberVisible;
    }

    public void setManeuverNumberVisible(boolean maneuverNumberVisible) {
        this.maneuverNumberVisible = maneuverNumberVisible;
    }

    public enum RenderType {
        USER_DEFINED
    }
}
