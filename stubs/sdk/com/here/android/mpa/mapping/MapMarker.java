// Stand-in for the HERE Android SDK's MapMarker (not served by the registry), written from the app's callers.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

public final class MapMarker extends MapObject {
    private Image icon;
    private GeoCoordinate coordinate;

    public MapMarker() {
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }
}
