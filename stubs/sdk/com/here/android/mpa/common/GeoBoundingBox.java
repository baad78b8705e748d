// Stand-in for the HERE Android SDK's GeoBoundingBox (not served by the registry), written from the app's callers.
package com.here.android.mpa.common;

import java.util.List;

public final class GeoBoundingBox {
    private GeoCoordinate topLeft;
    private GeoCoordinate bottomRight;

    public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    /** The smallest box holding every box of the list, or null for an empty list. */
    public static GeoBoundingBox mergeBoxes(List<GeoBoundingBox> boxes) {
        if (boxes == null || boxes.isEmpty()) return null;
        double top = -90, left = 180, bottom = 90, right = -180;
        for (GeoBoundingBox b : boxes) {
            top = Math.max(top, b.topLeft.getLatitude());
            left = Math.min(left, b.topLeft.getLongitude());
            bottom = Math.min(bottom, b.bottomRight.getLatitude());
            right = Math.max(right, b.bottomRight.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(top, left), new GeoCoordinate(bottom, right));
    }

    public GeoCoordinate getTopLeft() {
        return topLeft;
    }

    public GeoCoordinate getBottomRight() {
        return bottomRight;
    }

    public GeoCoordinate getCenter() {
        return new GeoCoordinate((topLeft.getLatitude() + bottomRight.getLatitude()) / 2,
                (topLeft.getLongitude() + bottomRight.getLongitude()) / 2);
    }

    /** Height in degrees of latitude. */
    public double getHeight() {
        return topLeft.getLatitude() - bottomRight.getLatitude();
    }

    /** Width in degrees of longitude. */
    public double getWidth() {
        return bottomRight.getLongitude() - topLeft.getLongitude();
    }

    /** Grows the box by the given width and height in metres, half on each side. */
    public void expand(float widthMeters, float heightMeters) {
        double dLat = heightMeters / 2 / 111320.0;
        double dLon = widthMeters / 2 / (111320.0 * Math.cos(Math.toRadians(getCenter().getLatitude())));
        topLeft = new GeoCoordinate(Math.min(90, topLeft.getLatitude() + dLat), Math.max(-180, topLeft.getLongitude() - dLon));
        bottomRight = new GeoCoordinate(Math.max(-90, bottomRight.getLatitude() - dLat), Math.min(180, bottomRight.getLongitude() + dLon));
    }
}
