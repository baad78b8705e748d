// Stand-in for the HERE Android SDK's MapCircle (not served by the registry), written from the app's callers.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

public final class MapCircle extends MapObject {
    private final double radius;
    private GeoCoordinate center;
    private int fillColor;

    public MapCircle(double radius, GeoCoordinate center) {
        this.radius = radius;
        this.center = center;
    }

    public GeoCoordinate getCenter() {
        return center;
    }

    public void setCenter(GeoCoordinate center) {
        this.center = center;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
